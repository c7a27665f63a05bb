/*
 * Singleton tap callback that ignores the tapped offset entirely.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.ui.geometry.Offset

internal object LoadingOverlayWithProgressTapHandler : (Offset) -> Unit {
    override fun invoke(offset: Offset) {}
}
