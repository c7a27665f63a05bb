/*
 * Decides whether a preview video must be generated and returns that choice together with the
 * display size. The size is fetched first, and a null size stops everything with (false, null).
 * Next, a MediaExtractor reads the track duration, and anything over 360 seconds skips the
 * preview. Failures in that step only log and fall through. Finally, the file path is resolved:
 * with no path a preview is assumed, otherwise the GOP check decides.
 */
package com.example.remote_camera.util

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

private const val TAG = "VideoPreviewGenerator"

/**
 * 检查是否需要生成预览视频
 * @return Pair<是否需要预览, 视频尺寸>，如果无法获取视频尺寸则返回 Pair(false, null)
 * - 如果视频时长 >6分钟，直接使用原视频，无需生成预览
 * - 如果视频 GOP <= 5，直接使用原视频，无需生成预览
 * - 如果视频 GOP > 5 或无法确定，需要生成预览视频
 */
internal suspend fun checkNeedsPreview(context: Context, videoUri: Uri): Pair<Boolean, Pair<Int, Int>?> {
    // 先获取视频尺寸（需要在判断之前获取）
    val videoSize = VideoPreviewGenerator.getVideoDisplaySize(context, videoUri)
    if (videoSize == null) {
        // 无法获取视频尺寸，无法处理，返回 false 和 null
        return Pair(false, null)
    }
    
    // 检查视频时长，如果 >6 分钟（360秒），直接使用原视频
    val extractor = MediaExtractor()
    try {
        VideoPreviewGenerator.setDataSource(context, extractor, videoUri)
        val trackIndex = VideoPreviewGenerator.findVideoTrack(extractor)
        // If there is no video track or no KEY_DURATION, the duration rule is skipped silently.
        if (trackIndex >= 0) {
            val format = extractor.getTrackFormat(trackIndex)
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                val durationUs = format.getLong(MediaFormat.KEY_DURATION)
                // Integer division truncates, so 360.9 seconds becomes 360, which is not over the
                // limit, and the GOP check still runs.
                val durationSec = durationUs / 1_000_000
                if (durationSec > 6 * 60) {
                    // 视频时长 >6 分钟，直接使用原视频，无需生成预览
                    LogHelper.d(TAG,
                        "视频时长 ${durationSec}秒 > 360秒（6分钟），直接使用原视频，无需生成预览")
                    return Pair(false, videoSize)
                }
            }
        }
    } catch (e: Exception) {
        // A failure here does not abort; control continues to the GOP check with videoSize already
        // known.
        LogHelper.w(TAG, "获取视频时长失败，继续检查 GOP: ${e.message}")
    } finally {
        try {
            extractor.release()
        } catch (e: Exception) {
            // 忽略
        }
    }
    
    // 检查 GOP 大小，如果 GOP <= 5，直接使用原视频
    val inputPath = VideoPreviewGenerator.getInputPath(context, videoUri)
    if (inputPath == null) {
        // 无法获取文件路径，无法检测 GOP，假设需要预览
        LogHelper.w(TAG, "无法获取视频文件路径，假设需要预览")
        return Pair(true, videoSize)
    }
    
    // A true result means the original file is used directly, so no preview is needed.
    val gopSmallEnough = VideoPreviewGenerator.isVideoGopSmallEnough(inputPath)
    if (gopSmallEnough) {
        // GOP <= 5，直接使用原视频，无需生成预览
        LogHelper.d(TAG,
            "视频 GOP <= 5，直接使用原视频，无需生成预览")
        return Pair(false, videoSize)
    }
    
    // GOP > 5 或无法确定，需要生成预览视频
    LogHelper.d(TAG, "视频 GOP > 5 或无法确定，需要生成预览")
    return Pair(true, videoSize)
}
