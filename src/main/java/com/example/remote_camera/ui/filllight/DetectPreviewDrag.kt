/*
 * A suspending pointer-input loop that turns drag gestures into a clamped preview offset. It
 * converts the screen size from dp to pixels once, then hands every drag event to
 * PreviewDragHandler.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal suspend fun PointerInputScope.detectPreviewDrag(
    density: Density,
    screenWidth: Dp,
    screenHeight: Dp,
    cameraPreviewOffset: MutableState<Offset>
) {
    // Drag amounts arrive in pixels, so the limits must be pixels too; the conversion uses the
    // density passed in.
    val screenWidthPx = with(density) { screenWidth.toPx() }
    val screenHeightPx = with(density) { screenHeight.toPx() }

    detectDragGestures(onDrag = PreviewDragHandler(screenWidthPx, screenHeightPx, cameraPreviewOffset))
}
