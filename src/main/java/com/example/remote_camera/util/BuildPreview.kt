/*
 * Builds a preview video for a URI and wraps every outcome in a PreviewGenerationResult instead of
 * throwing. It first reads the duration, frame rate and rotated display size. If
 * VideoPreviewGenerator.isVideoGopSmallEnough accepts the input, it returns the source URI
 * unchanged. Otherwise trySoftwareTranscode writes a timestamped MP4 into the cache directory.
 * Progress is reported at 0.01, 0.02 and 0.03, then handed to the transcoder, and reaches 1.0 only
 * on the transcoding path.
 */
package com.example.remote_camera.util

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log

import java.io.File

/**
 * `generatePreview` 的实现：实际完成「过 GOP/软件编码/写出预览」逻辑。
 */
internal suspend fun buildPreview(
    context: Context,
    videoUri: Uri,
    onProgress: (progress: Float) -> Unit
): PreviewGenerationResult {
    // The start time is only used for the elapsed-time log after a successful transcode.
    val startTime = System.currentTimeMillis()

    // The extractor only reads track metadata. The finally block releases it too, so early returns
    // also free it.
    val extractor = MediaExtractor()
    // This is declared outside the try so the catch block can delete a partly written file. It
    // stays null on the GOP path, so nothing is deleted there.
    var outputFile: File? = null

    try {
        onProgress(0.01f)

        // 获取文件路径
        val inputPath = VideoPreviewGenerator.getInputPath(context, videoUri)
            ?: return PreviewGenerationResult.Error("无法获取视频文件路径")

        // 获取视频信息
        VideoPreviewGenerator.setDataSource(context, extractor, videoUri)
        val videoTrackIndex = VideoPreviewGenerator.findVideoTrack(extractor)

        if (videoTrackIndex < 0) {
            return PreviewGenerationResult.Error("未找到视频轨道")
        }

        extractor.selectTrack(videoTrackIndex)
        val videoFormat = extractor.getTrackFormat(videoTrackIndex)
        // getLong throws if the track has no duration. The catch block turns that into an Error
        // result.
        val durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION)
        val durationMs = durationUs / 1000
        
        // 获取视频帧率
        val originalFrameRate = try {
            // The frame rate falls back to 25 when the key is absent or reading it throws. An
            // integer key round-trips through Float unchanged, so frameRate equals it.
            if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
            } else {
                25f // 默认帧率
            }
        } catch (e: Exception) {
            LogHelper.w("VideoPreviewGenerator", "获取视频帧率失败，使用默认值 25fps: ${e.message}")
            25f // 默认帧率
        }
        // 转换为整数帧率
        val frameRate = originalFrameRate.toInt()

        // These are display dimensions after rotation. Both Success results report them unchanged,
        // even when the encoded preview is rounded to even sizes.
        val videoSize = VideoPreviewGenerator.getVideoDisplaySize(context, videoUri)
            ?: return PreviewGenerationResult.Error("无法获取视频尺寸")

        val originalWidth = videoSize.first
        val originalHeight = videoSize.second

        // 预览视频保持原视频的分辨率
        Log.d("VideoPreviewGenerator", "原始视频显示尺寸: ${originalWidth}x${originalHeight}, " +
                "时长: ${durationMs / 1000}秒, 帧率: ${originalFrameRate}fps (预览视频将保持相同帧率: ${frameRate}fps)")

        // The extractor is freed before the GOP check and transcode, which work from inputPath
        // rather than this extractor.
        extractor.release()

        onProgress(0.02f)

        // 检测 GOP
        val gopSmallEnough = VideoPreviewGenerator.isVideoGopSmallEnough(inputPath)

        // On this path no file is created and progress stops at 0.02.
        if (gopSmallEnough) {
            // GOP <= 5，直接使用原视频作为预览，避免重编码
            LogHelper.d("VideoPreviewGenerator", "视频 GOP <= 5，直接使用原视频作为预览")
            
            return PreviewGenerationResult.Success(
                previewUri = videoUri,
                originalWidth = originalWidth,
                originalHeight = originalHeight
            )
        } else {
            // GOP > 5 或无法确定，需要重编码生成预览
            LogHelper.d("VideoPreviewGenerator", "视频 GOP > 5 或无法确定，需要重编码生成预览")
            
            // 保持预览视频的分辨率与原视频一致，并确保尺寸是偶数
            var previewWidth = (originalWidth / 2) * 2
            // Integer division rounds each side down to an even number. For example, 1081x721
            // becomes 1080x720, while 1920x1080 is unchanged.
            var previewHeight = (originalHeight / 2) * 2
            
            Log.d("VideoPreviewGenerator", "预览视频尺寸: ${previewWidth}x${previewHeight} " +
                    "(与原视频一致: ${originalWidth}x${originalHeight})")

            val outputDir = context.cacheDir  // 使用缓存目录
            // The millisecond timestamp keeps successive previews from sharing a name. On success
            // the file is left in the cache for the caller.
            val previewFileName = "preview_${System.currentTimeMillis()}.mp4"
            outputFile = File(outputDir, previewFileName)

            onProgress(0.03f)

            // 使用软件编码生成 All-Intra 预览视频
            Log.d("VideoPreviewGenerator", "使用软件编码生成 All-Intra 预览视频...")
            // The caller's onProgress is passed through, so any progress between 0.03 and the
            // final 1.0 comes from the transcoder.
            if (!VideoPreviewGenerator.trySoftwareTranscode(
                    inputPath = inputPath,
                    outputPath = outputFile.absolutePath,
                    targetWidth = previewWidth,
                    targetHeight = previewHeight,
                    targetFps = frameRate,
                    durationMs = durationMs,
                    onProgress = onProgress
                )
            ) {
                outputFile.delete()
                return PreviewGenerationResult.Error("视频转码失败")
            }

            // A reported success still has to leave a non-empty file behind before it is accepted.
            if (!outputFile.exists() || outputFile.length() == 0L) {
                return PreviewGenerationResult.Error("输出文件不存在或为空")
            }

            onProgress(1.0f)

            val processTime = System.currentTimeMillis() - startTime
            val encoderMode = "软件编码"
            Log.d("VideoPreviewGenerator", "预览视频生成完成，耗时: ${processTime}ms, 文件大小: ${outputFile.length() / 1024}KB, 编码方式: ${encoderMode}")

            // 记录预览视频参数
            VideoPreviewGenerator.logPreviewVideoInfo(outputFile.absolutePath, false)

            // 验证编码模式
            VideoPreviewGenerator.verifyEncodingMode(outputFile.absolutePath)

            // The result points at the cache file through a file URI.
            return PreviewGenerationResult.Success(
                previewUri = Uri.fromFile(outputFile),
                originalWidth = originalWidth,
                originalHeight = originalHeight
            )
        }
    } catch (e: Exception) {
        // Any exception, including one from the transcoder, removes the partial output if one was
        // started.
        LogHelper.e("VideoPreviewGenerator", "生成预览视频失败", e)
        outputFile?.delete()
        return PreviewGenerationResult.Error("生成预览视频失败: ${e.message}")
    } finally {
        // The extractor may already be released. Any exception from releasing it here is
        // swallowed.
        try {
            extractor.release()
        } catch (e: Exception) {
            // ignore
        }
    }
}
