/*
 * Asks VideoPreviewGenerator whether the video needs a preview and stores only the Boolean first
 * element of the returned pair in _needsPreview.
 */
package com.example.remote_camera.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.VideoPreviewGenerator

/**
 * 检查是否需要预处理
 */
internal suspend fun VideoFrameExtractionViewModel.checkNeedsPreview(context: Context, videoUri: Uri) {
    try {
        val needs = VideoPreviewGenerator.needsPreview(context, videoUri)
        _needsPreview.value = needs.first
        Log.d(TAG, "检查预处理需求: needsPreview=${needs.first}")
    } catch (e: Exception) {
        LogHelper.e(TAG, "检查预处理需求失败", e)
        // On any exception, the flag is reset to false instead of keeping its previous value.
        _needsPreview.value = false
    }
}
