/*
 * Adds each drag delta to the shared shutter-button offset and clamps both axes to a box centred
 * on the origin. The pointer change itself is ignored.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class ShutterDragHandler(
    private val screenWidthPx: Float,
    private val screenHeightPx: Float,
    private val shutterButtonOffset: MutableState<Offset>
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // The shutter button may move at most 40% of the screen size away from its origin
        val maxOffsetX = screenWidthPx * 0.4f
        val maxOffsetY = screenHeightPx * 0.4f
        // Example: a 2000px-tall screen gives a limit of 800. If y is -790 and the drag adds -30,
        // y reaches -820 and is coerced to -800.
        val newX = (shutterButtonOffset.value.x + dragAmount.x).coerceIn(-maxOffsetX, maxOffsetX)
        val newY = (shutterButtonOffset.value.y + dragAmount.y).coerceIn(-maxOffsetY, maxOffsetY)
        shutterButtonOffset.value = Offset(newX, newY)
    }
}
