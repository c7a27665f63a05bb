/*
 * Copies a picked video to the cache, grabs an exact frame with MediaMetadataRetriever, and saves
 * frames to the gallery as JPEG. exportAsHdrJpeg and exportAsSdrJpegWithFallback are the final
 * save stages. The HDR one returns null when it cannot save, so the caller can try the SDR one;
 * the SDR one retries with an FFmpeg-cut frame before giving up. Both end in logTimes and write
 * through saveJpegToGallery, which LivePhotoExporter also uses.
 */
package com.example.remote_camera.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Locale

/**
 * 帧导出结果
 */
sealed class FrameExportResult {
    object Success : FrameExportResult()
    data class Error(val message: String) : FrameExportResult()
}

/**
 * 视频帧导出工具：复制所选视频、提取缩略图、把当前帧导出为 JPEG（HDR 时为 Ultra HDR）并保存到相册
 */
object VideoFrameExporter {
    private const val TAG = "VideoFrameExporter"

    /**
     * 把选择的视频复制到缓存目录，按已复制的字节数回调进度
     * 文件名只含字母、数字和下划线，可直接拼成 file:// URI
     */
    fun copyVideoToTemp(context: Context, uri: Uri, onProgress: (Float) -> Unit): File? {
        // The millisecond timestamp keeps names apart. This function deletes the file only on the
        // failure path, not after a successful copy.
        val tempFile = File(context.cacheDir, "temp_video_${System.currentTimeMillis()}.mp4")
        return try {
            // For a file URI the size comes from the file itself; for other URIs it comes from the
            // SIZE column. A missing row or provider gives 0, which means the size is unknown.
            val totalBytes = if (uri.scheme == "file") File(uri.path ?: "").length() else {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
            }
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use {
                FileOutputStream(tempFile).use { output ->
                    val buffer = ByteArray(256 * 1024)
                    var copied = 0L
                    var reported = 0f
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        copied += read
                        // 每 1% 回调一次，大小未知时只在结束时回调
                        val progress = if (totalBytes > 0) (copied.toFloat() / totalBytes).coerceAtMost(1f) else 0f
                        if (progress - reported >= 0.01f) {
                            reported = progress
                            onProgress(progress)
                        }
                    }
                }
            }
            // Sent after the loop, so listeners see completion even when the size was unknown or
            // the last step was under 1%.
            onProgress(1f)
            Log.d(TAG, "视频已复制到临时文件: ${tempFile.absolutePath}, 大小: ${tempFile.length()} bytes")
            tempFile
        } catch (e: Exception) {
            LogHelper.e(TAG, "复制视频到临时文件失败", e)
            // Removes a partial copy so that a failed copy leaves nothing in the cache.
            tempFile.delete()
            null
        }
    }

    /**
     * 导出指定时间的帧到相册（在 IO 线程执行）
     */
    suspend fun extractFrame(
        context: Context,
        videoUri: Uri,
        timeMs: Long,
        enableHdr: Boolean,
        onProgress: (Float) -> Unit = EmptyProgressCallback
    ): FrameExportResult = withContext(Dispatchers.IO) {
        // Switches to the IO dispatcher and hands off to extractFrameWithProgress, whose
        // parameters come in a different order.
        extractFrameWithProgress(onProgress, videoUri, context, timeMs, enableHdr)
    }

    /**
     * 用 MediaMetadataRetriever 取 timeMs 处的精确帧
     * @return Pair<帧, 是否带 gainmap>，失败返回 null
     */
    fun extractFrameWithNativeApi(context: Context, videoUri: Uri, timeMs: Long): Pair<Bitmap, Boolean>? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, videoUri)
            // The retriever takes microseconds, so 1500 ms becomes 1,500,000 µs. OPTION_CLOSEST
            // decodes the exact frame rather than the nearest sync frame.
            val frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: return null
            // hasGainmap exists only from API 34; the && short-circuits, so it is never called
            // below that level.
            val hasGainmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && frame.hasGainmap()
            Pair(frame, hasGainmap)
        } catch (e: Exception) {
            LogHelper.e(TAG, "原生 API 提取帧失败", e)
            null
        } finally {
            // Runs on every path, including the return null when no frame came back.
            retriever.release()
        }
    }

    /**
     * 导出为 Ultra HDR JPEG：带 gainmap 的 Bitmap 经 compress 写出即带 gainmap
     * @return 帧不带 gainmap 或保存失败时返回 null，调用方回退到普通 JPEG
     */
    fun exportAsHdrJpeg(
        frameBitmap: Bitmap,
        hasGainmap: Boolean,
        context: Context,
        step3StartTime: Long,
        videoColorInfo: VideoColorInfo,
        totalStartTime: Long,
        step1Time: Long,
        step2Time: Long,
        step3Time: Long,
        onProgress: (Float) -> Unit
    ): FrameExportResult? {
        // A null result is the signal for the caller to fall back to the SDR export.
        if (!hasGainmap) {
            LogHelper.w(TAG, "帧不带 gainmap（${videoColorInfo.hdrType}），无法生成 Ultra HDR")
            return null
        }
        onProgress(0.80f)
        // compress's Boolean becomes the write result, so a failed encode deletes the pending
        // gallery row.
        saveJpegToGallery(context, "camfusion_hdr_${System.currentTimeMillis()}.jpg") { out ->
            frameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        } ?: return null
        logTimes(step3StartTime, totalStartTime, step1Time, step2Time, step3Time)
        onProgress(1.0f)
        return FrameExportResult.Success
    }

    /**
     * 导出为普通 JPEG；保存失败时用 FFmpeg 重新截取 timeMs 处的帧再保存
     */
    fun exportAsSdrJpegWithFallback(
        frameBitmap: Bitmap,
        context: Context,
        step3StartTime: Long,
        videoColorInfo: VideoColorInfo,
        videoFilePath: String,
        timeMs: Long,
        totalStartTime: Long,
        step1Time: Long,
        step2Time: Long,
        step3Time: Long,
        onProgress: (Float) -> Unit
    ): FrameExportResult {
        onProgress(0.80f)
        val timestamp = System.currentTimeMillis()
        // Declared var because the FFmpeg fallback may supply the URI instead.
        var savedUri = saveJpegToGallery(context, "camfusion_frame_$timestamp.jpg") { out ->
            frameBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        if (savedUri == null) {
            LogHelper.w(TAG, "JPEG 保存失败，使用 FFmpeg 截取帧（${videoColorInfo.hdrType}）")
            val frameFile = File(context.cacheDir, "frame_$timestamp.jpg")
            try {
                // Putting -ss before -i seeks in the input. Locale.US keeps a dot as the decimal
                // separator, so 12345 ms becomes "12.345" in any device locale.
                val command = "-ss ${String.format(Locale.US, "%.3f", timeMs / 1000.0)} -i \"$videoFilePath\" " +
                        "-frames:v 1 -q:v 2 -y \"${frameFile.absolutePath}\""
                val session = FFmpegKit.execute(command)
                if (ReturnCode.isSuccess(session.returnCode) && frameFile.length() > 0) {
                    // Reuses the display name of the first try, whose row saveJpegToGallery
                    // already deleted.
                    savedUri = saveJpegToGallery(context, "camfusion_frame_$timestamp.jpg") { out ->
                        frameFile.inputStream().use { it.copyTo(out) }
                        true
                    }
                } else {
                    LogHelper.e(TAG, "FFmpeg 截取帧失败: ${session.allLogsAsString.take(200)}", null)
                }
            } finally {
                // The cache frame is removed whether FFmpeg succeeded or not.
                frameFile.delete()
            }
        }
        if (savedUri == null) return FrameExportResult.Error("保存到相册失败")
        logTimes(step3StartTime, totalStartTime, step1Time, step2Time, step3Time)
        onProgress(1.0f)
        return FrameExportResult.Success
    }

    private fun logTimes(step3StartTime: Long, totalStartTime: Long, step1Time: Long, step2Time: Long, step3Time: Long) {
        val now = System.currentTimeMillis()
        // Stage 4 is the time since step 3 began minus step 3's own time. For example, a start of
        // 1000, step3Time 200 and now 1500 give 300 ms.
        Log.d(TAG, "⏱️ [阶段4] 保存: ${now - step3StartTime - step3Time}ms")
        Log.d(TAG, "✅ 导出完成，总耗时: ${now - totalStartTime}ms（阶段1 ${step1Time}ms，阶段2 ${step2Time}ms，阶段3 ${step3Time}ms）")
    }

    /**
     * 把 JPEG 写入相册（Pictures/Fotee）；write 返回 false 或写入失败时返回 null
     */
    internal fun saveJpegToGallery(context: Context, fileName: String, write: (OutputStream) -> Boolean): Uri? {
        return try {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Fotee")
                    // On Android 10 and later, the row stays pending, hidden from other apps,
                    // until the write finishes.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues) ?: return null
            val written = try {
                resolver.openOutputStream(uri)?.use(write) ?: false
            } catch (e: Exception) {
                // A write that throws is a failed write too, so its pending row is deleted below.
                LogHelper.e(TAG, "写入图片失败", e)
                false
            }
            if (!written) {
                // Deleting the inserted row keeps an empty or partial entry out of the gallery.
                resolver.delete(uri, null, null)
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                // Clearing IS_PENDING publishes the finished image.
                resolver.update(uri, contentValues, null, null)
            }
            Log.d(TAG, "图片已保存: $uri")
            uri
        } catch (e: Exception) {
            LogHelper.e(TAG, "保存图片到相册失败", e)
            null
        }
    }
}
