package com.example.remote_camera.util

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File

private const val TAG = "VideoFrameExporter"

/**
 * 带进度回调的导出（内部使用）
 */
internal suspend fun extractFrameWithProgress(
    onProgress: (Float) -> Unit,
    videoUri: Uri,
    context: Context,
    timeMs: Long,
    enableHdr: Boolean
): FrameExportResult {
    // Taken before the try so the catch block can also log total elapsed time; the per-stage times
    // go to the exporter together with it.
    val totalStartTime = System.currentTimeMillis()

    return try {
        // 步骤1: 准备文件路径（0% -> 15%）
        onProgress(0.05f)
        val step1StartTime = System.currentTimeMillis()

        val videoFile = when (videoUri.scheme) {
            "file" -> {
                val file = File(videoUri.path ?: "")
                if (!file.exists()) {
                    return FrameExportResult.Error("视频文件不存在: ${videoUri.path}")
                }
                file
            }
            else -> {
                return FrameExportResult.Error("不支持的 URI scheme: ${videoUri.scheme}，请使用 file:// URI")
            }
        }

        val videoFilePath = videoFile.absolutePath
        Log.d(TAG, "使用文件 URI: $videoFilePath")
        val step1Time = System.currentTimeMillis() - step1StartTime
        Log.d(TAG, "⏱️ [阶段1] 获取文件路径: ${step1Time}ms")
        onProgress(0.15f)

        // 步骤2: 提取视频颜色信息（15% -> 25%）
        val step2StartTime = System.currentTimeMillis()
        val videoColorInfo = FFmpegToolKit.extractVideoColorInfo(videoFilePath)
        val step2Time = System.currentTimeMillis() - step2StartTime
        Log.d(TAG, "⏱️ [阶段2] 提取视频颜色信息: ${step2Time}ms")

        // Any hdrType other than SDR counts as an HDR source; the flag here only shapes log text,
        // while videoColorInfo itself is handed to the exporter.
        val isOriginalHdr = videoColorInfo.hdrType != HdrType.SDR
        Log.d(TAG, "视频颜色信息 - 色彩基准: ${videoColorInfo.colorPrimaries}, " +
                "色彩传递: ${videoColorInfo.colorTransfer}, " +
                "色彩空间: ${videoColorInfo.colorSpace}, " +
                "HDR类型: ${videoColorInfo.hdrType}")
        onProgress(0.25f)

        // 步骤3: 提取指定时间的单帧（25% -> 60%）
        val step3StartTime = System.currentTimeMillis()
        Log.d(TAG, "使用 Android 原生 API 提取帧")
        onProgress(0.35f)

        val nativeResult = VideoFrameExporter.extractFrameWithNativeApi(context, videoUri, timeMs)
        val step3Time = System.currentTimeMillis() - step3StartTime
        Log.d(TAG, "⏱️ [阶段3] 提取帧: ${step3Time}ms")
        onProgress(0.60f)

        // A null result means the native decode failed; otherwise it destructures into the bitmap
        // and whether it carries a gain map.
        if (nativeResult == null) {
            LogHelper.e(TAG, "使用原生 API 提取帧失败", null)
            return FrameExportResult.Error("帧提取失败")
        }

        val (frameBitmap, hasGainmap) = nativeResult
        Log.d(TAG, "帧提取成功, hasGainmap=$hasGainmap, 尺寸=${frameBitmap.width}x${frameBitmap.height}")
        onProgress(0.70f)

        // 步骤4: 根据 enableHdr 导出（70% -> 100%）
        val finalResult = if (enableHdr) {
            Log.d(TAG, "HDR 导出已启用，导出为 Ultra HDR JPEG（原视频类型：${if (isOriginalHdr) "HDR" else "SDR"}）")
            VideoFrameExporter.exportAsHdrJpeg(
                frameBitmap, hasGainmap, context, step3StartTime,
                videoColorInfo, totalStartTime, step1Time, step2Time, step3Time,
                onProgress
            ) ?: run {
                LogHelper.w(TAG, "HDR JPEG 保存失败，fallback 到普通 JPEG（带 FFmpeg 回退）")
                VideoFrameExporter.exportAsSdrJpegWithFallback(
                    frameBitmap, context, step3StartTime,
                    videoColorInfo, videoFilePath, timeMs, totalStartTime,
                    step1Time, step2Time, step3Time, onProgress
                )
            }
        } else {
            Log.d(TAG, "HDR 导出已禁用，导出为普通 JPEG（原视频类型：${if (isOriginalHdr) "HDR" else "SDR"}，带 FFmpeg 回退）")
            VideoFrameExporter.exportAsSdrJpegWithFallback(
                frameBitmap, context, step3StartTime,
                videoColorInfo, videoFilePath, timeMs, totalStartTime,
                step1Time, step2Time, step3Time, onProgress
            )
        }

        // Recycled only after the chosen export returns, because both exporters read frameBitmap.
        frameBitmap.recycle()
        finalResult

    } catch (e: Exception) {
        LogHelper.e(TAG, "导出失败", e)
        val totalTime = System.currentTimeMillis() - totalStartTime
        LogHelper.e(TAG, "❌ 导出失败，总耗时: ${totalTime}ms", null)
        FrameExportResult.Error("导出失败: ${e.message}")
    }
}
