/*
 * Stores the preview's measured pixel size in shared state each time layout coordinates are
 * reported, so other code can read the current size.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.IntSize

internal class PreviewSizeReporter(
    private val cameraPreviewSize: MutableState<IntSize>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        cameraPreviewSize.value = coordinates.size
    }
}
