/*
 * Adds each drag delta to the shared preview offset and clamps both axes to a box centred on the
 * origin. The pointer change itself is neither read nor consumed.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class PreviewDragHandler(
    private val screenWidthPx: Float,
    private val screenHeightPx: Float,
    private val cameraPreviewOffset: MutableState<Offset>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // The preview may move at most 30% of the screen size away from its origin
        val maxOffsetX = screenWidthPx * 0.3f
        val maxOffsetY = screenHeightPx * 0.3f
        // Example: a 1000px-wide screen gives a limit of 300. If x is 280 and the drag adds +50, x
        // reaches 330 and is coerced to 300.
        val newX = (cameraPreviewOffset.value.x + dragAmount.x).coerceIn(-maxOffsetX, maxOffsetX)
        val newY = (cameraPreviewOffset.value.y + dragAmount.y).coerceIn(-maxOffsetY, maxOffsetY)
        cameraPreviewOffset.value = Offset(newX, newY)
    }
}
