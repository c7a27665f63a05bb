/*
 * Passes each progress value from preview generation straight into the view model's
 * _previewGenerationProgress.
 */
package com.example.remote_camera.viewmodel

/**
     * 预览视频生成进度回调
     */
class GeneratePreviewProgress(private val model: VideoFrameExtractionViewModel) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        model._previewGenerationProgress.value = progress
    }
}
