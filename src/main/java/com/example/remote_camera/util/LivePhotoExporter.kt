/*
 * Builds a Motion Photo from a video. It grabs one frame at timeMs as JPEG bytes, cuts the
 * clipStartTime to clipEndTime range out with FFmpeg into a cache file, then writes one gallery
 * JPEG whose APP1 XMP segment declares the trailing MP4 and its byte length. exportLivePhoto runs
 * the steps on the IO dispatcher and reports progress at 0.05, 0.30, 0.80 and 1.0; failures it
 * catches or detects come back as LivePhotoExportResult.Error. motionPhotoXmpSegment only builds
 * that metadata segment. Frame grabbing and gallery writes go through VideoFrameExporter, so its
 * failure rules apply here too.
 */
package com.example.remote_camera.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.ReturnCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

/**
 * Live Photo 导出结果
 */
sealed class LivePhotoExportResult {
    data class Success(val imageUri: Uri) : LivePhotoExportResult()
    data class Error(val message: String) : LivePhotoExportResult()
}

/**
 * Live Photo 导出：timeMs 处的静态帧 + 片段视频，保存为一个动态照片（Motion Photo）：
 * JPEG（XMP 中写明视频的位置与长度）后面紧接片段的 MP4
 */
object LivePhotoExporter {
    private const val TAG = "LivePhotoExporter"

    suspend fun exportLivePhoto(
        context: Context,
        videoUri: Uri,
        timeMs: Long,
        clipStartTime: Long,
        clipEndTime: Long,
        onProgress: (Float) -> Unit = EmptyProgressCallback
    ): LivePhotoExportResult = withContext(Dispatchers.IO) {
        var clipFile: File? = null
        try {
            onProgress(0.05f)
            val inputPath = VideoPreviewGenerator.getInputPath(context, videoUri)
                ?: return@withContext LivePhotoExportResult.Error("无法获取视频文件路径")

            // 1. 静态帧
            val (frame, _) = VideoFrameExporter.extractFrameWithNativeApi(context, videoUri, timeMs)
                ?: return@withContext LivePhotoExportResult.Error("帧提取失败")
            // The frame is compressed to memory at quality 95 first, because its first two bytes
            // (the JPEG SOI marker) must be split from the rest when the file is written, and the
            // Bitmap can be recycled right after.
            val jpeg = ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
            frame.recycle()
            onProgress(0.30f)

            // 2. 片段视频（无损裁剪）
            clipFile = File(context.cacheDir, "clip_${System.currentTimeMillis()}.mp4")
            val command = FFmpegToolKit.buildClipCommand(
                inputPath, clipFile.absolutePath, clipStartTime / 1000.0, (clipEndTime - clipStartTime) / 1000.0
            )
            val session = FFmpegKit.execute(command)
            // A success return code alone is not trusted; an empty output file also counts as a
            // failed cut.
            if (!ReturnCode.isSuccess(session.returnCode) || clipFile.length() == 0L) {
                LogHelper.e(TAG, "片段裁剪失败: ${session.allLogsAsString.take(200)}", null)
                return@withContext LivePhotoExportResult.Error("视频片段裁剪失败")
            }
            val video = clipFile.readBytes()
            onProgress(0.80f)

            // 3. 写出动态照片：SOI + XMP(APP1) + JPEG 其余部分 + MP4
            // -c copy 的片段从 clipStartTime 处或之前最近的关键帧开始，展示时间从该关键帧算起
            val probe = FFprobeKit.execute("-v error -select_streams v:0 -read_intervals ${String.format(Locale.US, "%.6f", clipStartTime / 1000.0)}%+#1 -show_entries packet=pts_time -of csv=p=0 \"$inputPath\"")
            // The first packet time read at the seek point tells where the stream-copied clip
            // really begins. For example, clipStartTime 3500 with a keyframe at 3.000000 s gives
            // cutStart 3000. Empty or unparsable output falls back to clipStartTime.
            val cutStart = probe.output?.trim()?.lineSequence()?.firstOrNull()?.toDoubleOrNull()?.let { (it * 1000).toLong() } ?: clipStartTime
            // Continuing that example, timeMs 4200 gives 4200 − 3000 = 1200 ms, clamped into the
            // clip's span, so the XMP timestamp is 1,200,000 µs.
            val presentationUs = (timeMs - cutStart).coerceIn(0L, clipEndTime - cutStart) * 1000
            val imageUri = VideoFrameExporter.saveJpegToGallery(context, "camfusion_live_${System.currentTimeMillis()}.jpg") { out ->
                out.write(jpeg, 0, 2)
                out.write(motionPhotoXmpSegment(video.size, presentationUs))
                out.write(jpeg, 2, jpeg.size - 2)
                out.write(video)
                true
            } ?: return@withContext LivePhotoExportResult.Error("保存到相册失败")
            onProgress(1.0f)
            LivePhotoExportResult.Success(imageUri)
        } catch (e: Exception) {
            LogHelper.e(TAG, "Live Photo 导出失败", e)
            LivePhotoExportResult.Error("导出失败: ${e.message}")
        } finally {
            clipFile?.delete()
        }
    }

    /**
     * Motion Photo 的 XMP（APP1 段）：主图 JPEG，随后是长度为 videoLength 的 MP4
     */
    private fun motionPhotoXmpSegment(videoLength: Int, presentationUs: Long): ByteArray {
        val xmp = """<x:xmpmeta xmlns:x="adobe:ns:meta/"><rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">""" +
                """<rdf:Description rdf:about="" xmlns:GCamera="http://ns.google.com/photos/1.0/camera/" """ +
                """xmlns:Container="http://ns.google.com/photos/1.0/container/" xmlns:Item="http://ns.google.com/photos/1.0/container/item/" """ +
                """GCamera:MotionPhoto="1" GCamera:MotionPhotoVersion="1" GCamera:MotionPhotoPresentationTimestampUs="$presentationUs">""" +
                """<Container:Directory><rdf:Seq>""" +
                """<rdf:li rdf:parseType="Resource"><Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/></rdf:li>""" +
                """<rdf:li rdf:parseType="Resource"><Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$videoLength"/></rdf:li>""" +
                """</rdf:Seq></Container:Directory></rdf:Description></rdf:RDF></x:xmpmeta>"""
        val payload = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray() + xmp.toByteArray()
        val length = payload.size + 2
        // The JPEG segment length field counts its own two bytes but not the marker, hence payload
        // size plus 2. It is written big-endian in two bytes, so that sum must fit in 16 bits.
        return byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()) + payload
    }
}
