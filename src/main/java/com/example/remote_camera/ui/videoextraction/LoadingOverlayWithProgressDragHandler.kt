/*
 * Singleton drag callback that ignores both arguments, so the pointer change is never consumed.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal object LoadingOverlayWithProgressDragHandler : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {}
}
