/*
 * Releases the given ExoPlayer when the effect that returns this result is disposed.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VideoBackgroundDisposable(
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
