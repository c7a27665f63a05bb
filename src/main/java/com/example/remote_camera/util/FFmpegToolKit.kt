package com.example.remote_camera.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * FFmpeg 视频工具类
 * 使用 ffmpeg-kit 进行视频裁剪，支持 HDR 视频
 * 
 * 特点：
 * - 使用无损裁剪（-c copy），保持原视频画质
 * - 保留原视频的色彩空间元数据，支持 HDR 显示
 */
object FFmpegToolKit {
    private const val TAG = "FFmpegToolKit"

    /**
     * 裁剪视频
     * 
     * @param context Android 上下文
     * @param videoUri 原视频 Uri（仅支持 file://）
     * @param startTimeMs 起始时间（毫秒）
     * @param endTimeMs 结束时间（毫秒）
     * @param onProgress 进度回调 (0.0 - 1.0)
     * @return 裁剪结果
     */
    suspend fun clipVideo(
        context: Context,
        videoUri: Uri,
        startTimeMs: Long,
        endTimeMs: Long,
        onProgress: (Float) -> Unit = {}
    ): ClipResult = withContext(Dispatchers.IO) {
        // Declared outside the try so that catch and finally can reach it; it stays null until the
        // output path is chosen, so the early validation returns have nothing to delete.
        var tempOutputFile: File? = null

        try {
            // Progress uses fixed milestones (0.05, 0.15, 0.30, 0.80, 1.0) rather than FFmpeg's
            // real progress, and the callback runs on the IO dispatcher, so callers that touch UI
            // must switch threads themselves.
            onProgress(0.05f)

            // 验证参数
            if (startTimeMs >= endTimeMs) {
                // Equal start and end times are rejected too, so a zero-length clip never reaches
                // FFmpeg.
                return@withContext ClipResult.Error("起始时间必须小于结束时间")
            }

            if (startTimeMs < 0) {
                return@withContext ClipResult.Error("起始时间不能小于0")
            }

            // 使用直接的文件 URI
            val videoFile = if (videoUri.scheme == "file") {
                File(videoUri.path ?: "")
            } else {
                return@withContext ClipResult.Error("不支持的 URI scheme: ${videoUri.scheme}，请使用 file:// URI")
            }

            if (!videoFile.exists()) {
                return@withContext ClipResult.Error("视频文件不存在: ${videoUri.path}")
            }

            val videoPath = videoFile.absolutePath
            Log.d(TAG, "使用文件 URI: $videoPath")
            onProgress(0.15f)

            // 创建临时输出文件
            tempOutputFile = File(context.cacheDir, "clip_${System.currentTimeMillis()}.mp4")

            // 计算起始时间和时长（转换为秒）
            val startTimeSec = startTimeMs / 1000.0
            // The command takes a duration (-t) rather than an end time, so for example 1500 ms to
            // 4250 ms becomes start 1.5 s and duration 2.75 s.
            val durationSec = (endTimeMs - startTimeMs) / 1000.0

            Log.d(TAG, "开始裁剪视频: 起始=${startTimeSec}s, 时长=${durationSec}s")
            
            // 构建 FFmpeg 命令
            val ffmpegCommand = buildClipCommand(
                inputPath = videoPath,
                outputPath = tempOutputFile.absolutePath,
                startTimeSeconds = startTimeSec,
                durationSeconds = durationSec
            )

            Log.d(TAG, "FFmpeg 裁剪命令: $ffmpegCommand")
            onProgress(0.30f)

            // 执行裁剪
            val session = FFmpegKit.execute(ffmpegCommand)
            val returnCode = session.returnCode

            // A zero return code alone is not enough; the output file must also exist and be
            // non-empty before it is saved.
            if (ReturnCode.isSuccess(returnCode)) {
                if (tempOutputFile.exists() && tempOutputFile.length() > 0) {
                    Log.d(TAG, "视频裁剪成功，文件大小: ${tempOutputFile.length()} bytes")
                    onProgress(0.80f)

                    // 保存到相册
                    val savedUri = saveVideoToGallery(context, tempOutputFile)

                    // 清理临时文件
                    tempOutputFile.delete()

                    // savedUri is null when the MediaStore insert returned null or
                    // saveVideoToGallery caught an exception; the cache file is already gone at
                    // this point either way.
                    if (savedUri != null) {
                        onProgress(1.0f)
                        return@withContext ClipResult.Success(savedUri)
                    } else {
                        return@withContext ClipResult.Error("保存到相册失败")
                    }
                } else {
                    tempOutputFile.delete()
                    return@withContext ClipResult.Error("裁剪后的视频文件不存在或为空")
                }
            } else {
                // The full FFmpeg log goes to logcat, but only its first 200 characters go into
                // the Error message.
                val rawOutput = session.allLogsAsString
                Log.e(TAG, "FFmpeg 裁剪失败: $rawOutput")
                val error = "视频裁剪失败: ${rawOutput.take(200)}"
                tempOutputFile.delete()
                return@withContext ClipResult.Error(error)
            }

        } catch (e: Exception) {
            Log.e(TAG, "裁剪视频失败", e)
            tempOutputFile?.delete()
            return@withContext ClipResult.Error("裁剪失败: ${e.message}")
        } finally {
            // Runs after every return inside the try as well as after the catch; deleting a file
            // that no longer exists just returns false.
            tempOutputFile?.delete()
        }
    }

    /**
     * 构建裁剪 FFmpeg 命令
     * 使用 -c copy 无损裁剪，保留所有色彩元数据（HDR 支持）
     */
    internal fun buildClipCommand(
        inputPath: String,
        outputPath: String,
        startTimeSeconds: Double,
        durationSeconds: Double
    ): String {
        // 使用时间起点和持续时间指定裁剪区域
        // -t: 输出时长
        // -c copy: 复制视频和音频流，不重新编码（无损，保留 HDR）
        // -avoid_negative_ts: 避免负时间戳
        // -movflags +faststart: 优化网络播放
        return "-ss ${String.format(Locale.US, "%.6f", startTimeSeconds)} -i \"$inputPath\" -t ${String.format(Locale.US, "%.6f", durationSeconds)} -c copy -avoid_negative_ts make_zero -movflags +faststart -y \"$outputPath\""
    }
    
    /**
     * 复制视频到临时文件（用于检测 HDR）
     */
    private fun copyVideoToTemp(context: Context, uri: Uri): File? {
        return try {
            // A timestamped name in cacheDir; the caller owns the file and must delete it, as
            // isHDRVideo does in its finally block.
            val tempFile = File(context.cacheDir, "temp_video_${System.currentTimeMillis()}.mp4")
            // If openInputStream returns null the copy is skipped, the file is never created, and
            // the check below returns null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }
            // An empty copy is treated as a failure as well, so FFprobe is never run on a
            // zero-byte file.
            if (tempFile.exists() && tempFile.length() > 0) {
                Log.d(TAG, "视频已复制到临时文件: ${tempFile.absolutePath}, 大小: ${tempFile.length()} bytes")
                tempFile
            } else {
                Log.e(TAG, "复制视频失败：文件不存在或为空")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "复制视频到临时文件失败", e)
            null
        }
    }

    /**
     * 保存视频到相册
     */
    private fun saveVideoToGallery(context: Context, videoFile: File): Uri? {
        // Kept outside the try so that a failed copy or update can delete the pending row.
        var uri: Uri? = null
        return try {
            val timestamp = System.currentTimeMillis()
            val filename = "camfusion_clip_$timestamp.mp4"

            val contentValues = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, filename)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                // MediaStore date columns are in seconds, so the millisecond timestamp is divided
                // by 1000, e.g. 12345 ms becomes 12.
                put(MediaStore.Video.Media.DATE_ADDED, timestamp / 1000)
                put(MediaStore.Video.Media.DATE_MODIFIED, timestamp / 1000)
                // RELATIVE_PATH and IS_PENDING exist only from Android Q; a pending row stays
                // hidden from other apps until it is cleared after the copy.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Fotee")
                    put(MediaStore.Video.Media.IS_PENDING, 1)
                }
            }

            val resolver = context.contentResolver
            // insert can return null, in which case the let block is skipped and the function
            // returns null.
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

            uri?.let {
                resolver.openOutputStream(it)?.use { outputStream ->
                    videoFile.inputStream().use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Clearing the reused ContentValues makes the update touch only IS_PENDING and
                    // leaves the name, type and dates as inserted.
                    contentValues.clear()
                    contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
                    resolver.update(it, contentValues, null, null)
                }

                Log.d(TAG, "视频已保存: $it")
                // let is inline, so this returns from saveVideoToGallery itself and not just from
                // the lambda.
                return it
            }

            null

        } catch (e: Exception) {
            Log.e(TAG, "保存到相册失败", e)
            // Deletes the row only if insert already succeeded, so a failed copy or update leaves
            // no pending entry behind.
            uri?.let { context.contentResolver.delete(it, null, null) }
            null
        }
    }

    /**
     * 检测视频是否为 HDR 视频
     */
    suspend fun isHDRVideo(context: Context, videoUri: Uri): Boolean = withContext(Dispatchers.IO) {
        val tempFile = copyVideoToTemp(context, videoUri) ?: return@withContext false
        try {
            // DOLBY_VISION, HLG and HDR10 all count as HDR; only SDR returns false.
            extractVideoColorInfo(tempFile.absolutePath).hdrType != HdrType.SDR
        } finally {
            tempFile.delete()
        }
    }
    
    /**
     * 提取视频的颜色元数据信息
     * 使用 FFprobe 解析视频的实际颜色信息，而非仅依赖文件格式
     *
     * @param inputPath 视频文件路径（本地文件路径）
     * @return VideoColorInfo 包含视频的颜色信息
     */
    fun extractVideoColorInfo(inputPath: String): VideoColorInfo {
        return try {
            // 使用 FFprobe 解析视频流的颜色信息
            // -select_streams v:0 只选择第一个视频流
            // -show_entries 选择要显示的字段
            // -of csv=p=0 使用 CSV 格式输出
            val ffprobeCommand = "-v quiet -select_streams v:0 -show_entries stream=codec_name,color_space,color_transfer,color_primaries -of csv=p=0 \"$inputPath\""
            
            // execute blocks until FFprobe exits, and this function is not suspend, so callers
            // must already be off the main thread, as isHDRVideo is.
            val session = FFprobeKit.execute(ffprobeCommand)
            // Null output becomes an empty string, which produces no fields and falls through to
            // the SDR default.
            val output = session.output?.trim() ?: ""
            
            Log.d(TAG, "FFprobe 输出: $output")
            
            // 解析输出：codec_name,color_space,color_transfer,color_primaries
            val fields = output.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            
            // Fewer than four fields produces the same bt709/SDR result as an exception.
            if (fields.size >= 4) {
                val codecName = fields.getOrNull(0) ?: ""
                val colorSpace = fields.getOrNull(1) ?: ""
                val colorTransfer = fields.getOrNull(2) ?: ""
                val colorPrimaries = fields.getOrNull(3) ?: ""
                
                // 确定颜色基准 - 使用 color_primaries 字段的实际值
                val finalColorPrimaries = if (colorPrimaries.isEmpty()) {
                    if (colorSpace.contains("bt2020", ignoreCase = true)) "bt2020" else "bt709"
                } else {
                    // 将 FFmpeg 的名称转换为标准名称
                    normalizeColorPrimaries(colorPrimaries, colorSpace)
                }
                
                // 确定传递函数
                val finalColorTransfer = normalizeColorTransfer(colorTransfer)
                
                // 确定色彩空间
                val finalColorSpace = normalizeColorSpace(colorSpace)
                
                // 判断 HDR 类型
                val hdrType = when {
                    // 检查 Dolby Vision
                    codecName.contains("dvhe", ignoreCase = true) ||
                    codecName.contains("dvav", ignoreCase = true) ||
                    codecName.contains("dolby", ignoreCase = true) -> HdrType.DOLBY_VISION

                    // 检查 HLG
                    finalColorTransfer.contains("arib-std-b67", ignoreCase = true) ||
                    finalColorTransfer.contains("hlg", ignoreCase = true) -> HdrType.HLG

                    // 检查 HDR10
                    finalColorTransfer.contains("smpte2084", ignoreCase = true) ||
                    finalColorTransfer.contains("pq", ignoreCase = true) ||
                    finalColorPrimaries.contains("bt2020", ignoreCase = true) ||
                    finalColorSpace.contains("bt2020", ignoreCase = true) -> HdrType.HDR10

                    else -> HdrType.SDR
                }
                
                // The hdrType branches above are tested in order: codec name first, so a Dolby
                // Vision codec wins over any transfer; HLG before HDR10, so bt2020 primaries with
                // arib-std-b67 give HLG; bt2020 primaries or color space alone are enough for
                // HDR10.
                Log.d(TAG, "解析结果 - 编解码器: $codecName, 色彩传递: $finalColorTransfer, 色彩基准: $finalColorPrimaries, 色彩空间: $finalColorSpace")
                
                // The stored strings are the normalized names, not the raw FFprobe values.
                VideoColorInfo(
                    colorPrimaries = finalColorPrimaries,
                    colorTransfer = finalColorTransfer,
                    colorSpace = finalColorSpace,
                    hdrType = hdrType
                )
            } else {
                Log.w(TAG, "FFprobe 输出字段不足，使用默认 SDR")
                VideoColorInfo("bt709", "bt709", "bt709", HdrType.SDR)
            }
        } catch (e: Exception) {
            Log.e(TAG, "提取视频颜色信息失败", e)
            // Callers cannot tell an FFprobe failure from a genuine SDR stream, because both
            // return these values.
            VideoColorInfo("bt709", "bt709", "bt709", HdrType.SDR)
        }
    }
    
    /**
     * 规范化色彩基准名称
     */
    private fun normalizeColorPrimaries(primaries: String, colorSpace: String): String {
        // The first matching branch wins; both bt2020 spellings map to bt2020, and an unrecognized
        // non-empty name such as bt470bg becomes bt709.
        return when {
            primaries.contains("bt2020nc", ignoreCase = true) -> "bt2020"
            primaries.contains("bt2020", ignoreCase = true) -> "bt2020"
            primaries.contains("bt709", ignoreCase = true) -> "bt709"
            primaries.contains("smpte170m", ignoreCase = true) -> "smpte170m"
            primaries.isEmpty() -> {
                // 从色彩空间推断
                if (colorSpace.contains("bt2020", ignoreCase = true)) "bt2020" else "bt709"
            }
            else -> "bt709"
        }
    }
    
    /**
     * 规范化色彩传递函数名称
     */
    private fun normalizeColorTransfer(transfer: String): String {
        // Any name containing bt2020, such as bt2020-12, is reported as bt2020-10; unrecognized
        // names pass through unchanged and are still checked for the hlg and pq substrings.
        return when {
            transfer.contains("arib-std-b67", ignoreCase = true) -> "arib-std-b67"
            transfer.contains("smpte2084", ignoreCase = true) -> "smpte2084"
            transfer.contains("bt709", ignoreCase = true) -> "bt709"
            transfer.contains("bt2020", ignoreCase = true) -> "bt2020-10"
            transfer.isEmpty() -> "bt709"
            else -> transfer
        }
    }
    
    /**
     * 规范化色彩空间名称
     */
    private fun normalizeColorSpace(space: String): String {
        return when {
            // bt2020nc must be tested before bt2020 because it contains that substring; unlike the
            // primaries, it is kept distinct here.
            space.contains("bt2020nc", ignoreCase = true) -> "bt2020nc"
            space.contains("bt2020", ignoreCase = true) -> "bt2020"
            space.contains("bt709", ignoreCase = true) -> "bt709"
            space.isEmpty() -> "bt709"
            else -> space
        }
    }

    /**
     * 裁剪结果
     */
    sealed class ClipResult {
        /**
         * Carries the MediaStore Uri of the saved copy; the cache file it was made from has
         * already been deleted.
         */
        data class Success(val outputUri: Uri) : ClipResult()
        /**
         * Holds the Chinese text built in clipVideo, which may include up to 200 characters of
         * FFmpeg log or an exception message.
         */
        data class Error(val message: String) : ClipResult()
    }
}
