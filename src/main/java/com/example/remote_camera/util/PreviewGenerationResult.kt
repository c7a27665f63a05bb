/*
 * A sealed result for preview generation: Success with the preview Uri and the source width and
 * height, NotNeeded, or Error with a message.
 */
package com.example.remote_camera.util

import android.net.Uri

/**
 * 预览生成结果
 */
sealed class PreviewGenerationResult {
    data class Success(
        val previewUri: Uri,
        val originalWidth: Int,
        val originalHeight: Int
    ) : PreviewGenerationResult()

    object NotNeeded : PreviewGenerationResult()

    data class Error(val message: String) : PreviewGenerationResult()
}
