/*
 * Decides whether a video needs a seek-friendly preview copy, and builds that copy by re-encoding
 * every frame as a key frame with FFmpegKit. The public suspend entry points switch to the IO
 * dispatcher and delegate to checkNeedsPreview, buildPreview and readVideoDisplaySize. The private
 * pipeline here reads the display size with MediaExtractor. It flags videos whose short side
 * exceeds 720 or whose average key-frame gap exceeds MAX_GOP_SIZE, then fits the frame within
 * 1920, picks a frame rate and transcodes, trying h264_mediacodec first and libx264 second.
 * Content URIs are copied to cache files named temp_input_*, outputs are named preview_*.mp4, and
 * cleanupPreviewCache deletes both patterns.
 */
package com.example.remote_camera.util

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The object holds only constants, so each call builds its own MediaExtractor, FFmpeg or FFprobe
 * session and cache file. Concurrent calls share only the cache directory and its file-name
 * prefixes.
 */
object VideoPreviewGenerator {
    private const val TAG = "VideoPreviewGenerator"

    /**
     * Upper bound, in frames, on the average distance between consecutive sync samples.
     * isVideoGopSmallEnoughLegacy passes a video only when its average gap is at or below this
     * value, so an average of 5 passes and 6 does not.
     */
    internal const val MAX_GOP_SIZE = 5  // GOP 大小阈值
    /**
     * Longest side allowed for the transcoded frame. calculateTargetSize scales anything larger
     * down proportionally, so its longer edge lands on this value.
     */
    private const val MAX_PREVIEW_SIZE = 1920  // 预览视频最大尺寸

    /**
     * Video bitrate given only to the h264_mediacodec command; the libx264 path uses CRF_VALUE
     * instead.
     */
    private const val BITRATE_1080P = "25M"  // 1080P 码率
    private const val MAX_TARGET_FPS = 30  // 预览视频的最大目标帧率
    /**
     * Constant-quality factor passed to libx264 as -crf; lower values keep more detail and produce
     * larger files.
     */
    private const val CRF_VALUE = "18"

    /**
     * 检查是否需要生成预览视频（规则见 NeedsPreview.kt），返回 Pair<是否需要预览, 显示尺寸?>
     */
    suspend fun needsPreview(context: Context, videoUri: Uri): Pair<Boolean, Pair<Int, Int>?> =
        withContext(Dispatchers.IO) { checkNeedsPreview(context, videoUri) }

    /**
     * Runs checkVideoGopSmallEnough on the IO dispatcher because reading samples from a file
     * blocks, so callers may invoke it from the main thread.
     */
    internal suspend fun isVideoGopSmallEnough(inputPath: String): Boolean =
        withContext(Dispatchers.IO) { checkVideoGopSmallEnough(inputPath) }

    /**
     * 生成 All-Intra 预览视频（BuildPreview.kt）
     */
    suspend fun generatePreview(
        context: Context,
        videoUri: Uri,
        onProgress: (Float) -> Unit = GeneratePreviewDefaultProgress
    ): PreviewGenerationResult = withContext(Dispatchers.IO) { buildPreview(context, videoUri, onProgress) }

    /**
     * Same IO switch for readVideoDisplaySize. Its result is nullable, whereas
     * getVideoDisplaySizeLegacy reports failure as (0, 0).
     */
    internal suspend fun getVideoDisplaySize(context: Context, videoUri: Uri): Pair<Int, Int>? =
        withContext(Dispatchers.IO) { readVideoDisplaySize(context, videoUri) }

    /**
     * Two rules decide the answer, and the display size is returned alongside it so callers need
     * not read the track again. A 1920x1080 clip has short side 1080 and needs a preview at once.
     * A 1280x720 clip fails rule 1, since 720 is not greater than 720, and goes on to the GOP
     * scan. A failed size read gives (0, 0), whose short side 0 also falls through to the scan.
     * Any exception ends in (false, (0, 0)).
     */
    private suspend fun needsPreviewLegacy(context: Context, videoUri: Uri): Pair<Boolean, Pair<Int, Int>> = withContext(Dispatchers.IO) {
        try {
            // 获取视频的实际显示尺寸
            val (width, height) = getVideoDisplaySizeLegacy(context, videoUri)

            // 规则1：短边 > 720
            val shortSide = min(width, height)
            if (shortSide > 720) {
                LogHelper.d(TAG, "视频短边 $shortSide > 720，需要预览")
                return@withContext Pair(true, Pair(width, height))
            }

            // 规则2：GOP > 5 且不是All-Intra
            // 检查短边 <=720 的视频的gop和视频类型
            val inputPath = getInputPath(context, videoUri) ?: return@withContext Pair(false, Pair(width, height))
            // For a content URI this copies the whole video into the cache before scanning. A null
            // path means the copy failed or the scheme is neither file nor content, and the video
            // is then reported as not needing a preview.
            val gopSmallEnough = isVideoGopSmallEnoughLegacy(inputPath)
            // Inverted because the scan answers "small enough". An undetermined GOP comes back
            // false from the scan and therefore counts as needing a preview.
            return@withContext Pair(!gopSmallEnough, Pair(width, height))
        } catch (e: Exception) {
            LogHelper.e(TAG, "检查是否需要预览失败", e)
            return@withContext Pair(false, Pair(0, 0))
        }
    }

    /**
     * Estimates the GOP as the average gap between sync-sample indices read through
     * MediaExtractor. Returns true only when at least two key frames were seen and their average
     * gap is at most MAX_GOP_SIZE. No video track, fewer than two key frames, or an exception
     * gives false. Example: sync samples at indices 0, 30 and 60 give (30 + 30) / 2 = 30, so the
     * result is false. Key frames at 0, 1, 2 and 3 average 1 and return true.
     */
    private suspend fun isVideoGopSmallEnoughLegacy(inputPath: String): Boolean =
        withContext(Dispatchers.IO) {
            var extractor: MediaExtractor? = null
            try {
                extractor = MediaExtractor()
                extractor.setDataSource(inputPath)

                // Only the first track whose MIME starts with video/ is scanned. Because only this
                // track is selected next, samples from other tracks are never read.
                val videoTrackIndex = findVideoTrack(extractor)
                if (videoTrackIndex < 0) {
                    LogHelper.e(TAG, "未找到视频轨道", null)
                    extractor.release()
                    return@withContext false
                }

                extractor.selectTrack(videoTrackIndex)

                // 检测 GOP 大小：遍历样本的关键帧标记，计算相邻关键帧的平均间隔
                var gopSize = -1
                try {
                    // Indices count samples read from the selected track in container order, not
                    // presentation time, so gaps are measured in samples.
                    val keyFrameIndices = mutableListOf<Int>()
                    var frameIndex = 0
                    // 使用较大的缓冲区，以容纳体积很大的 I 帧
                    val bufferSize = 5 * 1024 * 1024  // 5MB缓冲区
                    // readSampleData needs a buffer at least as large as the sample. This one is
                    // allocated once and reused for every sample after clear().
                    val buffer = java.nio.ByteBuffer.allocate(bufferSize)

                    // 限制最大遍历帧数，避免长视频导致应用卡死
                    val maxFramesToScan = 4000
                    val startTime = System.currentTimeMillis()
                    val timeoutMs = 500L  // 500ms超时保护

                    // Two limits bound the scan: at most 4000 samples, and a 500 ms clock. The
                    // clock is checked only at every hundredth sample, so the scan can run up to
                    // 99 samples past the deadline. Key frames found before either limit still
                    // feed the average.
                    while (frameIndex < maxFramesToScan) {
                        // 每100帧检查一次超时，避免长时间阻塞
                        if (frameIndex > 0 && frameIndex % 100 == 0) {
                            val elapsed = System.currentTimeMillis() - startTime
                            if (elapsed > timeoutMs) {
                                LogHelper.w(TAG, "GOP检测超时（${elapsed}ms），提前结束遍历，已检测到 ${keyFrameIndices.size} 个关键帧")
                                break
                            }
                        }
                        val sampleSize = extractor.readSampleData(buffer, 0)
                        if (sampleSize <= 0) {
                            break  // 读取错误或没有更多数据
                        }

                        // 检查是否是关键帧
                        val flags = extractor.sampleFlags
                        // SAMPLE_FLAG_SYNC marks samples that can be decoded without earlier ones.
                        if ((flags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                            keyFrameIndices.add(frameIndex)
                        }

                        // 清空缓冲区，准备读取下一个样本
                        buffer.clear()

                        // 移动到下一个样本
                        if (!extractor.advance()) {
                            break  // 到达末尾
                        }
                        frameIndex++
                    }

                    // With exactly one key frame no gap exists; a warning is logged and gopSize
                    // stays -1.
                    if (keyFrameIndices.size >= 2) {
                        // 计算相邻关键帧之间的平均距离
                        var totalGap = 0
                        for (i in 1 until keyFrameIndices.size) {
                            totalGap += (keyFrameIndices[i] - keyFrameIndices[i - 1])
                        }
                        // Integer division truncates: gaps of 5 and 6 total 11, which averages to
                        // 5 and still passes the threshold.
                        gopSize = totalGap / (keyFrameIndices.size - 1)
                        LogHelper.d(TAG, "平均GOP大小：$gopSize，keyFrameIndices：$keyFrameIndices，总共遍历了 $frameIndex 帧")
                    } else if (keyFrameIndices.size == 1) {
                        LogHelper.w(TAG, "只检测到 1 个关键帧，无法计算平均 GOP (总共遍历了 $frameIndex 帧)")
                    }
                } catch (e: Exception) {
                    LogHelper.e(TAG, "检测GOP时发生异常，保守处理为需要转码", e)
                }
                extractor.release()

                // -1 remains when fewer than two key frames were found or the scan threw. It is
                // reported as "not small enough", so the caller transcodes.
                if (gopSize < 0) {
                    return@withContext false
                }

                return@withContext gopSize <= MAX_GOP_SIZE

            } catch (e: Exception) {
                LogHelper.e(TAG, "检查是否需要预览失败", e)
                extractor?.release()
                // Releases here as well because setDataSource or findVideoTrack may throw before
                // the normal release. extractor is null only if construction itself failed.
                return@withContext false
            }
        }

    /**
     * 生成预览视频
     * @param context 上下文
     * @param videoUri 原始视频 URI
     * @param onProgress 进度回调
     */
    private suspend fun generatePreviewLegacy(
        context: Context,
        videoUri: Uri,
        onProgress: (Float) -> Unit = {}
    ): PreviewGenerationResult = withContext(Dispatchers.IO) {
        // The whole pipeline runs on one IO thread: check, resolve or copy the input, read
        // duration and frame rate, pick size and rate, transcode with fallback, log and verify,
        // then return a file URI. Any exception becomes Error carrying its message.
        try {
            LogHelper.d(TAG, "开始生成预览视频")

            // 1. 检查是否需要预览
            val (needsPreview, videoResolution) = needsPreviewLegacy(context, videoUri)

            // Not needed: the caller keeps using its own URI, not a cache file.
            if (!needsPreview) {
                LogHelper.d(TAG, "视频不需要预览，返回原始 URI")
                return@withContext PreviewGenerationResult.NotNeeded
            }

            // 2. 生成预览视频
            val inputPath = getInputPath(context, videoUri)
                ?: return@withContext PreviewGenerationResult.Error(
                    "无法获取视频文件路径"
                )

            // 读取原视频的时长和帧率
            var durationMs = 0L
            var originalFps = 0f
            // Reads duration and frame rate for progress reporting and the fps choice. A missing
            // key leaves 0, which turns progress updates off and makes calculateTargetFps use 25.
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(inputPath)
                val videoTrackIndex = findVideoTrack(extractor)
                if (videoTrackIndex >= 0) {
                    val format = extractor.getTrackFormat(videoTrackIndex)
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        // KEY_DURATION is in microseconds. Dividing by 1000 gives the milliseconds
                        // that FFmpeg statistics times are compared against.
                        durationMs = format.getLong(MediaFormat.KEY_DURATION) / 1000
                    }
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        // Containers may store the frame rate as an integer or as a float, and
                        // getInteger throws ClassCastException on a float entry, so the float read
                        // serves as the fallback.
                        originalFps = try {
                            format.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
                        } catch (e: ClassCastException) {
                            format.getFloat(MediaFormat.KEY_FRAME_RATE)
                        }
                    }
                }
            } finally {
                extractor.release()
            }

            // Uses the rotation-adjusted display size, so a 3840x2160 source becomes a 1920x1080
            // target.
            val (targetWidth, targetHeight) = calculateTargetSize(videoResolution.first, videoResolution.second)
            // The fps filter resamples to this rate; a 60 fps source with a target of 30 keeps
            // every second frame.
            val targetFps = calculateTargetFps(originalFps)
            // The preview_ prefix and .mp4 suffix are what cleanupPreviewCache matches when
            // deleting.
            val outputFile = File(context.cacheDir, "preview_${System.currentTimeMillis()}.mp4")

            // 优先使用硬件编码，失败后回退到软件编码
            val usedHardwareEncoding = tryHardwareAcceleratedTranscode(
                inputPath,
                outputFile.absolutePath,
                targetWidth,
                targetHeight,
                targetFps,
                durationMs,
                onProgress
            )
            // Short-circuit: software encoding runs only when the hardware attempt reports
            // failure. Both attempts write to the same path, and -y lets the second overwrite any
            // partial output from the first.
            val transcoded = usedHardwareEncoding || trySoftwareTranscode(
                inputPath,
                outputFile.absolutePath,
                targetWidth,
                targetHeight,
                targetFps,
                durationMs,
                onProgress
            )

            // A successful return with no file on disk is still reported as an error.
            if (!transcoded || !outputFile.exists()) {
                return@withContext PreviewGenerationResult.Error(
                    "生成预览视频失败"
                )
            }

            // Progress from the FFmpeg callback is capped at 0.95, so the value 1 is sent only
            // here, after the file is confirmed.
            onProgress(1f)
            // Both FFprobe passes only write logs and catch their own exceptions. They add time
            // before returning but cannot turn success into an error.
            logPreviewVideoInfo(outputFile.absolutePath, usedHardwareEncoding)
            verifyEncodingMode(outputFile.absolutePath)

            val previewUri = Uri.fromFile(outputFile)
            LogHelper.d(TAG, "预览视频生成成功: ${outputFile.absolutePath}")

            // The reported size is the source's display size, not the scaled size of the preview
            // file.
            return@withContext PreviewGenerationResult.Success(
                previewUri = previewUri,
                originalWidth = videoResolution.first, originalHeight = videoResolution.second
            )

        } catch (e: Exception) {
            LogHelper.e(TAG, "生成预览视频失败", e)
            return@withContext PreviewGenerationResult.Error(
                e.message ?: "未知错误"
            )
        }
    }


    /**
     * 使用硬件加速编码（h264_mediacodec）
     * All-Intra 模式：所有帧都是关键帧，最适合快速 seek
     */
    private fun tryHardwareAcceleratedTranscode(
        inputPath: String,
        outputPath: String,
        targetWidth: Int,
        targetHeight: Int,
        targetFps: Int,
        durationMs: Long,
        onProgress: (Float) -> Unit
    ): Boolean {
        // Requests MediaCodec decoding and h264_mediacodec encoding at a fixed bitrate. The filter
        // fits the frame inside the target box keeping aspect ratio, centres it with padding to
        // the exact target size, then resamples to targetFps. An encoder failure surfaces as false
        // from executeFFmpegWithProgress and triggers the software path.
        Log.d(TAG, "尝试使用硬件加速编码（All-Intra 模式）...")

        // 视频滤镜：缩放 + 填充 + 帧率稳定 + 像素格式转换
        val videoFilter = "scale=${targetWidth}:${targetHeight}:force_original_aspect_ratio=decrease," +
                "pad=${targetWidth}:${targetHeight}:(ow-iw)/2:(oh-ih)/2," +
                "fps=${targetFps}," +
                "format=nv12"  // h264_mediacodec 可能需要 nv12 格式

        // All-Intra 编码，所有帧都是关键帧
        // Seek 到任意位置都能立即找到关键帧，无需回溯解码
        val command = "-hwaccel mediacodec " +
                "-i \"$inputPath\" " +
                "-vf \"$videoFilter\" " +
                "-c:v h264_mediacodec " +
                "-b:v $BITRATE_1080P " +  // 码率
                "-g 1 " +                // GOP=1，每帧都是关键帧（All-Intra）
                "-bf 0 " +               // 禁用 B 帧，确保同步性和快速 seek
                "-c:a aac " +
                "-b:a 128k " +
                "-movflags +faststart " +
                "-y \"$outputPath\""

        Log.d(TAG, "硬件加速 FFmpeg 命令: $command")

        return executeFFmpegWithProgress(command, durationMs, onProgress)
    }

    /**
     * 使用软件编码（libx264）
     * All-Intra 模式：所有帧都是关键帧，最适合快速 seek
     */
    internal fun trySoftwareTranscode(
        inputPath: String,
        outputPath: String,
        targetWidth: Int,
        targetHeight: Int,
        targetFps: Int,
        durationMs: Long,
        onProgress: (Float) -> Unit
    ): Boolean {
        // Uses the same filter chain as the hardware path but ends in yuv420p. Together, -g 1,
        // -keyint_min 1 and -sc_threshold 0 force every frame to be an I-frame. The ultrafast
        // preset trades file size for encoding speed.
        Log.d(TAG, "使用软件编码（All-Intra 模式）...")

        // 视频滤镜：缩放 + 填充 + 帧率稳定 + 像素格式转换
        val videoFilter = "scale=${targetWidth}:${targetHeight}:force_original_aspect_ratio=decrease," +
                "pad=${targetWidth}:${targetHeight}:(ow-iw)/2:(oh-ih)/2," +
                "fps=${targetFps}," +
                "format=yuv420p"

        // All-Intra 编码，所有帧都是关键帧
        // Seek 到任意位置都能立即找到关键帧，无需回溯解码
        val command = "-i \"$inputPath\" " +
                "-vf \"$videoFilter\" " +
                "-c:v libx264 " +
                "-preset ultrafast " +
                "-g 1 " +              // GOP=1，每帧都是关键帧（All-Intra）
                "-keyint_min 1 " +     // 最小关键帧间隔=1
                "-sc_threshold 0 " +   // 禁用场景检测，确保每帧都是关键帧
                "-bf 0 " +             // 禁用 B 帧
                "-profile:v high " +   // 使用 High Profile
                "-level 4.0 " +        // 使用 Level 4.0（支持 1080p）
                "-pix_fmt yuv420p " +  // 像素格式（libx264 支持）
                "-crf $CRF_VALUE " +
                "-c:a aac " +
                "-b:a 128k " +
                "-movflags +faststart " +
                "-y \"$outputPath\""

        Log.d(TAG, "软件编码 FFmpeg 命令: $command")

        return executeFFmpegWithProgress(command, durationMs, onProgress)
    }

    /**
     * 执行 FFmpeg 命令并监听进度
     */
    private fun executeFFmpegWithProgress(
        command: String,
        durationMs: Long,
        onProgress: (Float) -> Unit
    ): Boolean {
        // FFmpegKit runs the command on its own thread. This thread blocks on the latch until the
        // completion callback counts it down, which turns the asynchronous call into a synchronous
        // Boolean. The atomics carry the result and the session across threads.
        val latch = CountDownLatch(1)
        val success = AtomicBoolean(false)
        val sessionRef = AtomicReference<FFmpegSession?>(null)
        // Set at call time, so the first progress update can arrive only after more than 100 ms.
        var lastProgressUpdate = System.currentTimeMillis()

        Log.d(TAG, "开始异步执行 FFmpeg，视频时长: ${durationMs}ms")

        // 使用异步执行，避免阻塞进度流
        sessionRef.set(FFmpegKit.executeAsync(
            command,
            { session ->
                // 执行完成回调
                sessionRef.set(session)
                // Only a success return code sets true. Failure or cancellation leaves false and
                // logs the first 500 characters of the session log.
                if (ReturnCode.isSuccess(session.returnCode)) {
                    Log.d(TAG, "FFmpeg 执行成功")
                    success.set(true)
                } else {
                    val log = session.allLogsAsString.take(500)
                    LogHelper.e(TAG, "FFmpeg 执行失败: $log", null)
                    success.set(false)
                }
                latch.countDown()
            },
            null,  // LogCallback - 不需要日志回调
            { statistics ->
                // StatisticsCallback - 这里是进度信息
                val timeMs = statistics.time.toLong()

                // Without a known duration no progress is reported, and the caller's final 1f
                // becomes the only update. Example: at 30000 ms of a 60000 ms clip the ratio is
                // 0.5.
                if (timeMs > 0 && durationMs > 0) {
                    val progress = timeMs.toFloat() / durationMs.toFloat()
                    val currentTime = System.currentTimeMillis()

                    // 每 100ms 更新一次进度，避免过于频繁
                    if (currentTime - lastProgressUpdate > 100) {
                        // Kept below 1 so completion is never shown before the output file has
                        // been checked.
                        val clampedProgress = progress.coerceAtMost(0.95f)
                        Log.d(TAG, "转码进度: ${(clampedProgress * 100).toInt()}% (已处理: ${timeMs}ms / ${durationMs}ms)")
                        onProgress(clampedProgress)
                        lastProgressUpdate = currentTime
                    }
                }
            }
        ))

        // 等待完成（最多等待 10 分钟）
        try {
            // After 10 minutes without completion the session is cancelled and false is returned.
            // sessionRef already holds executeAsync's return value, so a session exists to cancel
            // even before the callback runs.
            if (!latch.await(10, TimeUnit.MINUTES)) {
                LogHelper.e(TAG, "FFmpeg 执行超时", null)
                sessionRef.get()?.let { FFmpegKit.cancel(it.sessionId) }
                return false
            }
        } catch (e: InterruptedException) {
            LogHelper.e(TAG, "FFmpeg 执行被中断", e)
            return false
        }

        // Read after the latch is released, so the value written in the completion callback is
        // visible here.
        return success.get()
    }

    /**
     * 获取输入文件路径
     * content URI 会复制到缓存目录的临时文件；返回 null 表示无法获取
     */
    internal fun getInputPath(context: Context, videoUri: Uri): String? {
        // Returns a filesystem path that FFmpeg and MediaExtractor can open by name. A file URI's
        // path is used as is; a content URI has no such path, so it is copied.
        return when (videoUri.scheme) {
            "file" -> videoUri.path
            "content" -> {
                // 通过临时复制获取文件路径
                try {
                    // Names the copy temp_input_<millis>.mp4 whatever the real container is;
                    // cleanupPreviewCache removes files with this pattern.
                    val tempFile = File(context.cacheDir, "temp_input_${System.currentTimeMillis()}.mp4")
                    context.contentResolver.openInputStream(videoUri)?.use { input ->
                        FileOutputStream(tempFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    // A missing or empty copy gives null rather than handing an empty file on.
                    // This happens, for example, when openInputStream returns null and nothing is
                    // written.
                    if (tempFile.exists() && tempFile.length() > 0) {
                        tempFile.absolutePath
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    LogHelper.e(TAG, "复制视频文件失败", e)
                    null
                }
            }
            else -> null
        }
    }

    // ==================== MediaExtractor 辅助方法 ====================

    internal fun setDataSource(context: Context, extractor: MediaExtractor, videoUri: Uri) {
        // Chooses how to open the URI: content through a read-only file descriptor, file by path,
        // and any other scheme through the Context overload.
        when (videoUri.scheme) {
            "content" -> {
                context.contentResolver.openFileDescriptor(videoUri, "r")?.use {
                    extractor.setDataSource(it.fileDescriptor)
                }
            }
            "file" -> {
                // A file URI without a path throws NullPointerException here;
                // getVideoDisplaySizeLegacy catches it and reports (0, 0).
                val filePath = videoUri.path!!
                extractor.setDataSource(filePath)
            }
            else -> extractor.setDataSource(context, videoUri, null)
        }
    }

    /**
     * Returns the index of the first video track, or -1 when there is none; every caller checks
     * for a negative index before using it.
     */
    internal fun findVideoTrack(extractor: MediaExtractor): Int {
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            // A track with no MIME entry gives null and is skipped.
            if (mime?.startsWith("video/") == true) {
                return i
            }
        }
        return -1
    }

    /**
     * 计算目标帧率
     * 优先选择能被原视频帧率整除的目标帧率，避免丢帧导致画面不丝滑
     * 目标帧率不能超过 MAX_TARGET_FPS (30)
     * @param originalFps 原视频帧率
     * @return 目标帧率（如果原视频帧率 <= MAX_TARGET_FPS，则直接使用原帧率；否则选择能被原帧率整除且 <= MAX_TARGET_FPS 的值）
     */
    private fun calculateTargetFps(originalFps: Float): Int {
        // Rounds to the nearest whole rate, so 29.97 becomes 30 and 59.94 becomes 60 (then 30).
        val originalFpsInt = originalFps.roundToInt()

        // 如果原视频帧率无效，使用默认值
        if (originalFpsInt <= 0) {
            // A missing or zero frame rate lands here, for example when the container had no
            // KEY_FRAME_RATE and originalFps stayed 0.
            LogHelper.w(TAG, "原视频帧率无效: $originalFps，使用默认值 25")
            return 25
        }

        // 如果原视频帧率 <= MAX_TARGET_FPS，直接使用原帧率
        if (originalFpsInt <= MAX_TARGET_FPS) {
            Log.d(
                TAG,
                "原视频帧率: $originalFpsInt fps <= $MAX_TARGET_FPS，直接使用原帧率: $originalFpsInt fps"
            )
            return originalFpsInt
        }

        // 检查候选帧率是否能整除原帧率（没有余数）
        // 从 MAX_TARGET_FPS 开始，向下递减，找到第一个能整除原帧率的值
        for (candidate in MAX_TARGET_FPS downTo 1) {
            // Searches down from 30 for the largest divisor, so the output keeps every n-th frame
            // at an even spacing. 60 gives 30, 50 gives 25, 48 gives 24 and 120 gives 30. 35 gives
            // 7, because no value from 8 to 30 divides it.
            if (originalFpsInt % candidate == 0) {
                Log.d(TAG, "原视频帧率: ${originalFps.toInt()} fps，计算目标帧率: $candidate fps " +
                        "(整除关系: ${originalFps.toInt()} ÷ $candidate = ${originalFps.toInt() / candidate})")
                return candidate
            }
        }

        // 如果找不到能整除的值（理论上不会发生，因为 1 总是能整除），
        // 作为兜底方案，使用原帧率的一半，但不超过 MAX_TARGET_FPS
        val fallbackFps = (originalFps.toInt() / 2).coerceAtMost(MAX_TARGET_FPS)
        LogHelper.d(TAG, "原视频帧率 ${originalFps.toInt()} fps 无法被 <= $MAX_TARGET_FPS 的值整除，" +
                "使用回退方案: ${originalFps.toInt()} ÷ 2 = ${originalFps.toInt() / 2}，取整后: $fallbackFps fps")
        return fallbackFps
    }

    /**
     * 获取视频的实际显示尺寸（考虑旋转角度）
     */
    private suspend fun getVideoDisplaySizeLegacy(context: Context, videoUri: Uri): Pair<Int, Int> =
        withContext(
            Dispatchers.IO
        ) {
            // Reads width, height and rotation from the first video track's format. Any failure,
            // including a missing width or height key, yields (0, 0), and the finally block
            // releases the extractor on every path.
            var extractor: MediaExtractor? = null
            try {
                extractor = MediaExtractor()
                setDataSource(context, extractor, videoUri)

                val videoTrackIndex = findVideoTrack(extractor)
                if (videoTrackIndex < 0) {
                    LogHelper.e(TAG, "未找到视频轨道", null)
                    return@withContext Pair(0, 0)
                }

                val format = extractor.getTrackFormat(videoTrackIndex)
                val width = format.getInteger(MediaFormat.KEY_WIDTH)
                val height = format.getInteger(MediaFormat.KEY_HEIGHT)
                val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    format.getInteger(MediaFormat.KEY_ROTATION)
                } else {
                    0
                }

                // 根据旋转角度交换宽高
                when (rotation) {
                    // A 1920x1080 track with rotation 90 displays upright as 1080x1920; a rotation
                    // of 180 keeps the order.
                    90, 270 -> Pair(height, width)
                    else -> Pair(width, height)
                }
            } catch (e: Exception) {
                LogHelper.e(TAG, "获取视频显示尺寸失败", e)
                Pair(0, 0)
            } finally {
                extractor?.release()
            }
        }

    /**
     * 计算目标尺寸（确保是偶数，避免编码问题）
     */
    private fun calculateTargetSize(width: Int, height: Int): Pair<Int, Int> {
        // Downscales only when a side exceeds 1920; smaller videos keep their size apart from the
        // even rounding.
        var targetWidth = width
        var targetHeight = height

        // 如果超过最大尺寸，等比例缩放
        if (width > MAX_PREVIEW_SIZE || height > MAX_PREVIEW_SIZE) {
            // Scales by the longer side so the aspect ratio is kept: 2560x1440 gives a factor of
            // 0.75 and a target of 1920x1080.
            val scale = MAX_PREVIEW_SIZE.toFloat() / maxOf(width, height)
            targetWidth = (width * scale).toInt()
            targetHeight = (height * scale).toInt()
        }

        // 确保是偶数（编码要求）
        targetWidth = (targetWidth / 2) * 2
        targetHeight = (targetHeight / 2) * 2

        return Pair(targetWidth, targetHeight)
    }

    /**
     * 记录预览视频的详细信息和编码参数
     * 使用 FFprobe 获取视频的详细信息，包括编码器类型、GOP、B帧等参数
     */
    internal fun logPreviewVideoInfo(videoPath: String, usedHardwareEncoding: Boolean) {
        // Diagnostic only: it returns nothing, and every failure ends in a log line. It runs
        // FFprobe synchronously on the calling thread and logs a summary of the video, audio and
        // container fields from the JSON output.
        try {
            // 使用 FFprobe 获取视频详细信息
            val command = "-v quiet -print_format json -show_format -show_streams \"$videoPath\""
            val session = FFprobeKit.execute(command)

            val output = if (ReturnCode.isSuccess(session.returnCode)) {
                session.output
            } else {
                // FFprobe 失败时，使用默认信息
                val firstError = session.failStackTrace ?: session.output ?: "未知错误"
                // On failure only the encoder choice and the first 200 characters of the error are
                // reported.
                LogHelper.e(TAG, "FFprobe 获取视频信息失败: returnCode=${session.returnCode}, error=$firstError", null)
                val logMessage = buildString {
                    appendLine("========== 预览视频参数 ==========")
                    appendLine("【编码器类型】")
                    appendLine("  使用: ${if (usedHardwareEncoding) "硬件编码 (h264_mediacodec)" else "软件编码 (libx264)"}")
                    appendLine("")
                    appendLine("⚠️ 警告: FFprobe 无法获取详细编码信息")
                    appendLine("  错误代码: ${session.returnCode}")
                    appendLine("  错误信息: ${firstError.take(200)}")
                    appendLine("===================================")
                }
                Log.d(TAG, logMessage)
                return
            }

            if (output.isNullOrEmpty()) {
                LogHelper.e(TAG, "FFprobe 输出为空", null)
                return
            }

            val json = JSONObject(output)
            val logBuilder = StringBuilder()

            logBuilder.appendLine("========== 预览视频参数 ==========")

            // 编码器类型
            logBuilder.appendLine("【编码器类型】")
            logBuilder.appendLine("  使用: ${if (usedHardwareEncoding) "硬件编码 (h264_mediacodec)" else "软件编码 (libx264)"}")
            logBuilder.appendLine("")

            // 解析 streams
            val streams = json.optJSONArray("streams")
            // A missing or empty streams array still produces the container section, with a
            // warning line in place of the stream details.
            if (streams == null || streams.length() == 0) {
                LogHelper.e(TAG, "FFprobe 未找到视频流信息", null)
                logBuilder.appendLine("⚠️ 警告: 无法获取视频流信息")
            } else {
                Log.d(TAG, "找到 ${streams.length()} 个流")

                // 查找视频流
                for (i in 0 until streams.length()) {
                    val stream = streams.getJSONObject(i)
                    val codecType = stream.optString("codec_type")
                    Log.d(TAG, "流 $i: codec_type=$codecType")
                    // Only video and audio streams are summarized; other stream types appear only
                    // in the per-stream debug line.
                    if (codecType == "video") {
                        val codecName = stream.optString("codec_name", "unknown")
                        val codecLongName = stream.optString("codec_long_name", "")
                        val width = stream.optInt("width", 0)
                        val height = stream.optInt("height", 0)
                        val pixFmt = stream.optString("pix_fmt", "unknown")
                        val profile = stream.optString("profile", "")
                        val level = stream.optInt("level", 0)
                        val bitRate = stream.optString("bit_rate", "N/A")
                        val rFrameRate = stream.optString("r_frame_rate", "")
                        val avgFrameRate = stream.optString("avg_frame_rate", "")
                        val duration = stream.optString("duration", "")
                        val nbFrames = stream.optString("nb_frames", "")

                        // 获取 GOP 相关信息
                        val gopSize = stream.optInt("gop_size", -1)
                        // Missing fields default to -1 so that "not reported" can be told apart
                        // from a reported 0.
                        val hasBFrames = stream.optInt("has_b_frames", -1)
                        val refs = stream.optInt("refs", -1)

                        logBuilder.appendLine("【视频流】")
                        logBuilder.appendLine("  编码格式: $codecName ($codecLongName)")
                        logBuilder.appendLine("  尺寸: ${width}x${height}")
                        logBuilder.appendLine("  像素格式: $pixFmt")
                        if (profile.isNotEmpty()) {
                            logBuilder.appendLine("  编码 Profile: $profile")
                        }
                        if (level > 0) {
                            logBuilder.appendLine("  编码 Level: $level")
                        }

                        // GOP 和编码模式信息
                        logBuilder.appendLine("【编码模式】")
                        if (gopSize > 0) {
                            logBuilder.appendLine("  GOP 大小: $gopSize (关键帧间隔)")
                        } else if (gopSize == 0) {
                            logBuilder.appendLine("  GOP 大小: 0 (可能表示 All-Intra)")
                        } else {
                            logBuilder.appendLine("  GOP 大小: 未知 (FFprobe 未提供)")
                        }

                        if (hasBFrames >= 0) {
                            if (hasBFrames > 0) {
                                logBuilder.appendLine("  ⚠️ 包含 B 帧: 是 (${hasBFrames} 个)")
                            } else {
                                logBuilder.appendLine("  ✅ 包含 B 帧: 否")
                            }
                        } else {
                            logBuilder.appendLine("  B 帧信息: 未知 (FFprobe 未提供)")
                        }

                        if (refs > 0) {
                            logBuilder.appendLine("  参考帧数: $refs")
                        }

                        // 判断编码模式（根据实际参数）
                        val isAllIntra = (gopSize == 1 || gopSize == 0) && hasBFrames == 0
                        // When gop_size is absent, neither flag is set: gop_size -1 with
                        // has_b_frames 0 is neither All-Intra nor Long-GOP and is logged as
                        // undetermined.
                        val isLongGop = gopSize > 1 || hasBFrames > 0

                        logBuilder.appendLine("【编码模式判断】")
                        if (isAllIntra) {
                            logBuilder.appendLine("  ✅ All-Intra 编码: 每帧都是关键帧 (I 帧)")
                            logBuilder.appendLine("  ✅ 适合快速 seek: 是")
                        } else if (isLongGop) {
                            logBuilder.appendLine("  ⚠️ Long-GOP 编码: 使用 I/P/B 帧混合")
                            if (gopSize > 1) {
                                logBuilder.appendLine("  ⚠️ 关键帧间隔: 每 ${gopSize} 帧一个关键帧")
                            }
                            logBuilder.appendLine("  ⚠️ 适合快速 seek: 否 (需要解码多帧)")
                        } else {
                            logBuilder.appendLine("  ❓ 编码模式: 无法确定 (缺少关键信息)")
                            logBuilder.appendLine("  ⚠️ 建议: 检查视频是否真的是 All-Intra")
                        }

                        // 码率信息
                        if (bitRate != "N/A" && bitRate.isNotEmpty()) {
                            // FFprobe reports bit rates in bits per second, so "25000000" is
                            // logged as 25000 kbps; an unparsable value is logged as 0.
                            val bitRateKbps = bitRate.toLongOrNull()?.let { it / 1000 } ?: 0L
                            logBuilder.appendLine("【码率信息】")
                            logBuilder.appendLine("  码率: ${bitRateKbps} kbps")
                        }

                        // 帧率信息
                        if (rFrameRate.isNotEmpty()) {
                            logBuilder.appendLine("【帧率信息】")
                            logBuilder.appendLine("  帧率: $rFrameRate")
                        }
                        if (avgFrameRate.isNotEmpty() && avgFrameRate != rFrameRate) {
                            logBuilder.appendLine("  平均帧率: $avgFrameRate")
                        }

                        // 时长信息
                        if (duration.isNotEmpty()) {
                            val durationSeconds = duration.toDoubleOrNull() ?: 0.0
                            logBuilder.appendLine("  时长: ${String.format("%.2f", durationSeconds)} 秒")
                        }

                        if (nbFrames.isNotEmpty()) {
                            logBuilder.appendLine("  总帧数: $nbFrames")
                        }

                    } else if (codecType == "audio") {
                        val codecName = stream.optString("codec_name", "unknown")
                        val sampleRate = stream.optString("sample_rate", "")
                        val channels = stream.optInt("channels", 0)
                        val bitRate = stream.optString("bit_rate", "N/A")

                        logBuilder.appendLine("【音频流】")
                        logBuilder.appendLine("  编码格式: $codecName")
                        if (sampleRate.isNotEmpty()) {
                            logBuilder.appendLine("  采样率: $sampleRate Hz")
                        }
                        if (channels > 0) {
                            logBuilder.appendLine("  声道数: $channels")
                        }
                        if (bitRate != "N/A" && bitRate.isNotEmpty()) {
                            logBuilder.appendLine("  码率: ${bitRate.toLongOrNull()?.let { it / 1000 } ?: 0L} kbps")
                        }
                    }
                }
            }

            // 容器格式信息
            val format = json.optJSONObject("format")
            if (format != null) {
                val formatName = format.optString("format_name", "")
                val formatLongName = format.optString("format_long_name", "")
                val formatDuration = format.optString("duration", "")
                val formatSize = format.optLong("size", 0)
                val formatBitRate = format.optString("bit_rate", "")

                logBuilder.appendLine("【容器格式】")
                logBuilder.appendLine("  格式: $formatName ($formatLongName)")
                if (formatDuration.isNotEmpty()) {
                    val durationSeconds = formatDuration.toDoubleOrNull() ?: 0.0
                    logBuilder.appendLine("  总时长: ${String.format("%.2f", durationSeconds)} 秒")
                }
                // size is in bytes, so 5242880 bytes prints as 5120 KB (5.00 MB).
                logBuilder.appendLine("  文件大小: ${formatSize / 1024} KB (${String.format("%.2f", formatSize / 1024.0 / 1024.0)} MB)")
                if (formatBitRate.isNotEmpty()) {
                    val totalBitRate = formatBitRate.toLongOrNull() ?: 0L
                    logBuilder.appendLine("  总码率: ${totalBitRate / 1000} kbps")
                }
            }

            logBuilder.appendLine("===================================")
            Log.d(TAG, logBuilder.toString())

        } catch (e: Exception) {
            LogHelper.e(TAG, "解析视频信息失败", e)
        }
    }

    /**
     * 使用 FFprobe 验证编码模式（通过分析帧类型）
     * 注意：这个方法比较耗时，可以用于验证硬件编码是否真的产生了 All-Intra
     */
    internal fun verifyEncodingMode(videoPath: String) {
        try {
            // 使用 ffprobe 分析帧类型
            val command = "-v quiet -select_streams v:0 -show_frames -show_entries frame=pict_type \"$videoPath\""
            // Lists the pict_type of every frame in the first video stream, which means reading
            // the whole file; the time taken grows with the video's length.
            val session = FFprobeKit.execute(command)

            if (ReturnCode.isSuccess(session.returnCode)) {
                val output = session.output
                if (!output.isNullOrEmpty()) {
                    // 解析输出，统计帧类型
                    val lines = output.split("\n")
                    // Matching lines look like pict_type=I. The text after the 10-character key is
                    // taken as the frame type.
                    val frameTypes = mutableListOf<String>()

                    for (line in lines) {
                        if (line.contains("pict_type=")) {
                            val typeStart = line.indexOf("pict_type=")
                            if (typeStart >= 0) {
                                val type = line.substring(typeStart + 10).trim()
                                if (type.isNotEmpty()) {
                                    frameTypes.add(type)
                                }
                            }
                        }
                    }

                    if (frameTypes.isNotEmpty()) {
                        // Only the first 20 frame types are judged, so a pattern that changes
                        // later in the file is not seen.
                        val analyzed = frameTypes.take(20)  // 只分析前 20 帧
                        val iCount = analyzed.count { it == "I" }
                        val pCount = analyzed.count { it == "P" }
                        val bCount = analyzed.count { it == "B" }

                        val logBuilder = StringBuilder()
                        logBuilder.appendLine("【帧类型验证】")
                        logBuilder.appendLine("  分析前 ${analyzed.size} 帧:")
                        logBuilder.appendLine("  I 帧: $iCount")
                        logBuilder.appendLine("  P 帧: $pCount")
                        logBuilder.appendLine("  B 帧: $bCount")

                        if (iCount == analyzed.size && pCount == 0 && bCount == 0) {
                            logBuilder.appendLine("  ✅ 确认: All-Intra 编码 (全 I 帧)")
                            logBuilder.appendLine("  ✅ 适合快速 seek: 是")
                        } else if (iCount > 0 && (pCount > 0 || bCount > 0)) {
                            logBuilder.appendLine("  ⚠️ 确认: Long-GOP 编码 (I/P/B 混合)")
                            logBuilder.appendLine("  ⚠️ 适合快速 seek: 否")
                            if (iCount > 0) {
                                val estimatedGop = analyzed.size / iCount
                                logBuilder.appendLine("  ⚠️ 估算 GOP 大小: 约 $estimatedGop 帧")
                            }
                        } else {
                            logBuilder.appendLine("  ❓ 无法确定编码模式")
                        }

                        Log.d(TAG, logBuilder.toString())
                    }
                }
            } else {
                val error = session.failStackTrace ?: session.output ?: "未知错误"
                LogHelper.w(TAG, "帧类型分析失败: $error")
            }
        } catch (e: Exception) {
            LogHelper.e(TAG, "验证编码模式失败", e)
        }
    }


    /**
     * 清理预览缓存
     */
    fun cleanupPreviewCache(context: Context) {
        // Deletes every preview_*.mp4 and temp_input_*.mp4 file in the cache directory, including
        // files from a generation still running or a preview still being shown.
        try {
            val cacheDir = context.cacheDir
            cacheDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("preview_") && file.name.endsWith(".mp4")) {
                    // The Boolean result of delete is ignored, so a file that cannot be deleted
                    // stays without any log entry.
                    file.delete()
                }
                // 清理临时文件
                if (file.name.startsWith("temp_input_") && file.name.endsWith(".mp4")) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            LogHelper.e(TAG, "清理预览缓存失败", e)
        }
    }
}
