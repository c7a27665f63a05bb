/*
 * A suspending wrapper that passes a video's URI, duration and thumbnail size to
 * VideoThumbnailExtractor and returns its thumbnail list unchanged.
 */
package com.example.remote_camera.viewmodel

import android.content.Context
import android.net.Uri
import com.example.remote_camera.util.VideoThumbnail
import com.example.remote_camera.util.VideoThumbnailExtractor

/**
     * 关键帧提取方法（预处理过程）
     */
    internal suspend fun extractVideoThumbnails(
        context: Context,
        videoUri: Uri,
        durationMs: Long,
        thumbnailSize: Int
    ): List<VideoThumbnail> {
        // The fourth argument is fixed at 30 here, so callers cannot change it.
        return VideoThumbnailExtractor.extractThumbnails(
            context,
            videoUri,
            durationMs,
            30,
            thumbnailSize
        )
    }
