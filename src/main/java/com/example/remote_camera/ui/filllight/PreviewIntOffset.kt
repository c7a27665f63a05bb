/*
 * Converts the shared preview offset to an IntOffset on every call; the density argument is
 * unused.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class PreviewIntOffset(
    private val cameraPreviewOffset: MutableState<Offset>
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // toInt truncates toward zero, so 12.9 becomes 12 and -12.9 becomes -12.
        return IntOffset(
            cameraPreviewOffset.value.x.toInt(),
            cameraPreviewOffset.value.y.toInt()
        )
    }
}
