/*
 * Adapts a no-argument dismiss callback to a tap handler, ignoring the tap offset.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.ui.geometry.Offset

internal class PreprocessHintDismissHandler(
    private val onDismiss: () -> Unit
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onDismiss()
    }
}
