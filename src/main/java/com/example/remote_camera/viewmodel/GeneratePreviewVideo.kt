/*
 * Builds a smaller preview copy of a video when VideoPreviewGenerator reports that one is needed,
 * and publishes the outcome through view model fields. It first checks the need and stores the
 * original width and height. It then sets the generating flag and resets progress, and
 * GeneratePreviewProgress reports progress during generation. Success and NotNeeded both mark
 * preprocessing complete, while errors and exceptions only clear the preview URI. The finally
 * block clears the generating flag on every exit.
 */
package com.example.remote_camera.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.PreviewGenerationResult
import com.example.remote_camera.util.VideoPreviewGenerator

internal suspend fun VideoFrameExtractionViewModel.generatePreviewVideo(context: Context, videoUri: Uri) {
    try {
        // 先获取原视频尺寸
        val needs = VideoPreviewGenerator.needsPreview(context, videoUri)
        // This early return leaves _isPreprocessCompleted untouched, and the finally block still
        // sets the generating flag to false.
        if (!needs.first) {
            Log.d(TAG, "视频尺寸较小，无需生成预览视频，直接使用原视频")
            _previewVideoUri.value = null
            return
        }
        // Stored dimensions change only when the check reports them, so a null second element
        // keeps the earlier values for the log below.
        if (needs.second != null) {
            val (width, height) = needs.second!!
            originalVideoWidth = width
            originalVideoHeight = height
        }
        
        Log.d(TAG, "开始生成预览视频，原视频尺寸: ${originalVideoWidth}x$originalVideoHeight")
        _isGeneratingPreview.value = true
        _previewGenerationProgress.value = 0f
        
        val result = VideoPreviewGenerator.generatePreview(
            context,
            videoUri,
            GeneratePreviewProgress(this)
        )
        
        when (result) {
            is PreviewGenerationResult.Success -> {
                _previewVideoUri.value = result.previewUri
                _isPreprocessCompleted.value = true
                Log.d(TAG, "预览视频生成成功: ${result.previewUri}")
            }
            is PreviewGenerationResult.NotNeeded -> {
                // 不需要生成预览，设置为null，后续直接使用原视频
                _previewVideoUri.value = null
                _isPreprocessCompleted.value = true
                Log.d(TAG, "无需生成预览视频")
            }
            is PreviewGenerationResult.Error -> {
                // Unlike the two branches above, an Error leaves _isPreprocessCompleted as it was.
                _previewVideoUri.value = null
                LogHelper.e(TAG, "预览视频生成失败: ${result.message}", null)
            }
        }
    } catch (e: Exception) {
        LogHelper.e(TAG, "预览视频生成异常", e)
        _previewVideoUri.value = null
    } finally {
        _isGeneratingPreview.value = false
    }
}
