/*
 * Default progress callback for generatePreview that ignores every value.
 */
package com.example.remote_camera.util

/**
 * `generatePreview` 的默认进度回调（no-op）。
 */
internal object GeneratePreviewDefaultProgress : (Float) -> Unit {
    override fun invoke(progress: Float) {}
}
