/*
 * Holds one video thumbnail: its time in milliseconds, an optional Bitmap, and an optional cached
 * ImageBitmap.
 */
package com.example.remote_camera.util

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap

data class VideoThumbnail(
    val timeMs: Long,
    val bitmap: Bitmap?,
    // 缓存的 ImageBitmap
    val imageBitmap: ImageBitmap? = null,
)
