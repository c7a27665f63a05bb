/*
 * Extracts preview frames from a video URI with MediaMetadataRetriever, working on the IO
 * dispatcher. extractThumbnails spreads time points evenly across the duration and starts one
 * coroutine per point. Each coroutine calls extractSingleThumbnail, which opens its own retriever
 * and shrinks the frame by its longer side through scaleBitmapToSize. extractThumbnailAtTime is a
 * separate single-frame path that stretches the frame to an exact width and height, ignoring
 * aspect ratio. Calls share no state, and every retriever is released in a finally block.
 */
package com.example.remote_camera.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 视频缩略图提取工具
 * 使用 MediaMetadataRetriever 从视频文件中提取缩略图
 * 支持并行提取
 */
object VideoThumbnailExtractor {

    private const val THUMBNAIL_COUNT = 30

    /**
     * 从视频中并行提取多个缩略图
     * @param context Context
     * @param videoUri 视频文件的 URI
     * @param durationMs 视频时长（毫秒）
     * @param count 要提取的缩略图数量，默认 30 张
     * @param thumbnailSize 缩略图最大尺寸（宽高中较大的值），默认 120
     * @return 缩略图列表
     */
    suspend fun extractThumbnails(
        context: Context,
        videoUri: Uri,
        durationMs: Long,
        count: Int = THUMBNAIL_COUNT,
        thumbnailSize: Int = 120
    ): List<VideoThumbnail> = withContext(Dispatchers.IO) {
        // A zero or negative duration yields no thumbnails rather than a list of failed entries.
        if (durationMs <= 0) {
            return@withContext emptyList()
        }

        // The spacing divides by count - 1 so that the first point lands at 0 and the last at the
        // full duration; for example, 10000 ms and 30 frames give about 344.8 ms.
        val intervalMs = if (count > 1) {
            durationMs.toFloat() / (count - 1).toFloat()
        } else {
            durationMs.toFloat()
        }

        // 计算所有需要提取的时间点
        val timePoints = (0 until count).map { i ->
            if (count > 1) {
                (i.toFloat() * intervalMs).toLong().coerceIn(0, durationMs - 1)
            } else {
                // With count 1, only time 0 is sampled; a count of zero or less produces an empty
                // range and an empty result.
                0L
            }
        }

        // 并行提取所有缩略图
        coroutineScope {
            // awaitAll returns results in the order of timePoints, so thumbnails stay sorted by
            // time even though they finish out of order.
            timePoints.map { timeMs ->
                async {
                    extractSingleThumbnail(context, videoUri, timeMs, thumbnailSize)
                }
            }.awaitAll()
        }
    }

    /**
     * 从指定时间点提取单个缩略图
     * @param targetSize 最大尺寸（宽高中较大的值）
     */
    private suspend fun extractSingleThumbnail(
        context: Context,
        videoUri: Uri,
        timeMs: Long,
        targetSize: Int
    ): VideoThumbnail = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        return@withContext try {
            retriever.setDataSource(context, videoUri)

            // 获取指定时间点的帧
            val frame = retriever.getFrameAtTime(
                timeMs * 1000, // 转换为微秒
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )

            // A null frame or any exception becomes a VideoThumbnail with a null bitmap, so one
            // failed point does not fail the whole batch.
            if (frame != null) {
                // 缩放到目标尺寸
                val bitmap = scaleBitmapToSize(frame, targetSize)
                // The frame is recycled only when scaling made a new bitmap; recycling the
                // returned instance would invalidate the thumbnail.
                if (frame != bitmap) {
                    frame.recycle()
                }

                VideoThumbnail(timeMs, bitmap)
            } else {
                VideoThumbnail(timeMs, null)
            }
        } catch (e: Exception) {
            VideoThumbnail(timeMs, null)
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                // 忽略 release 错误
            }
        }
    }

    /**
     * 缩放 Bitmap 到指定最大尺寸（保持宽高比）
     * @param bitmap 原始 Bitmap
     * @param targetSize 最大边尺寸
     * @return 缩放后的 Bitmap
     */
    private fun scaleBitmapToSize(bitmap: Bitmap, targetSize: Int): Bitmap {
        val srcWidth = bitmap.width
        val srcHeight = bitmap.height
        val srcMax = maxOf(srcWidth, srcHeight)

        // Frames already within the limit are returned unscaled, so they are never enlarged.
        if (srcMax <= targetSize) {
            return bitmap
        }

        // The longer side maps exactly to targetSize; for example, 1920x1080 at 120 has a scale of
        // 0.0625 and gives 120x67.
        val scale = targetSize.toFloat() / srcMax
        val scaledWidth = (srcWidth * scale).toInt().coerceAtLeast(1)
        val scaledHeight = (srcHeight * scale).toInt().coerceAtLeast(1)

        val maxDimension = maxOf(scaledWidth, scaledHeight)
        // Truncation with toInt keeps both sides at or below targetSize, and coerceAtLeast(1)
        // keeps a very thin side from reaching zero.
        require(maxDimension <= targetSize) {
            "缩放后尺寸错误: $scaledWidth x $scaledHeight (最大边: $maxDimension, 目标: $targetSize)"
        }

        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }

    /**
     * 从视频中提取指定时间的缩略图
     * @param context Context
     * @param videoUri 视频文件的 URI
     * @param timeMs 要提取缩略图的时间点（毫秒）
     * @param width 目标宽度
     * @param height 目标高度
     * @return 缩略图 Bitmap，失败返回 null
     */
    suspend fun extractThumbnailAtTime(
        context: Context,
        videoUri: Uri,
        timeMs: Long,
        width: Int = 160,
        height: Int = 120
    ): Bitmap? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, videoUri)

            val frame = retriever.getFrameAtTime(
                timeMs * 1000,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            )

            if (frame != null) {
                // Unlike the batch path, this scales straight to width by height, so a frame with
                // a different aspect ratio is distorted.
                val scaled = Bitmap.createScaledBitmap(frame, width, height, true)
                if (frame != scaled) {
                    frame.recycle()
                }
                scaled
            } else {
                null
            }
        } catch (e: Exception) {
            // Failures are logged and reported as null; the frame is not retried at another
            // position.
            e.printStackTrace()
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
