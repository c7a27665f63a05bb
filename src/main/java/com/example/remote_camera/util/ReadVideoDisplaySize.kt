/*
 * Returns a video's size as displayed. It reads width and height from the first video track via
 * MediaExtractor, then swaps them when MediaMetadataRetriever reports a 90 or 270 degree rotation.
 * A missing track or any extractor failure yields null. A failure while reading the rotation only
 * logs and keeps the unrotated size.
 */
package com.example.remote_camera.util

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log

/**
 * `getVideoDisplaySize` 的实现。
 */
internal suspend fun readVideoDisplaySize(context: Context, videoUri: Uri): Pair<Int, Int>? {
    val extractor = MediaExtractor()

    try {
        VideoPreviewGenerator.setDataSource(context, extractor, videoUri)
        val videoTrackIndex = VideoPreviewGenerator.findVideoTrack(extractor)
        if (videoTrackIndex < 0) {
            return null
        }

        val format = extractor.getTrackFormat(videoTrackIndex)
        // A track without width or height throws here, which the outer catch turns into null.
        var width = format.getInteger(MediaFormat.KEY_WIDTH)
        var height = format.getInteger(MediaFormat.KEY_HEIGHT)

        // 使用 MediaMetadataRetriever 获取视频的旋转信息
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, videoUri)

            // 获取视频旋转角度
            val rotationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            // A missing or non-numeric rotation tag counts as 0, so no swap happens.
            val rotation = rotationString?.toIntOrNull() ?: 0

            Log.d("VideoPreviewGenerator", "视频原始尺寸: ${width}x${height}, 旋转角度: ${rotation}°")

            // 如果视频旋转了 90° 或 270°，需要交换宽高
            if (rotation == 90 || rotation == 270) {
                Log.d("VideoPreviewGenerator", "检测到旋转 ${rotation}°，交换宽高后: ${height}x${width}")
                val temp = width
                width = height
                height = temp
            }
        } catch (e: Exception) {
            LogHelper.w("VideoPreviewGenerator", "获取视频旋转信息失败，使用原始尺寸: ${e.message}")
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                // ignore
            }
        }

        Log.d("VideoPreviewGenerator", "视频实际显示尺寸: ${width}x${height}")
        return Pair(width, height)
    } catch (e: Exception) {
        LogHelper.e("VideoPreviewGenerator", "获取视频尺寸失败", e)
        return null
    } finally {
        try {
            extractor.release()
        } catch (e: Exception) {
            // ignore
        }
    }
}
