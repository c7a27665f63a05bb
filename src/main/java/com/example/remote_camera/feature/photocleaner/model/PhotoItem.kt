package com.example.remote_camera.feature.photocleaner.model

import android.net.Uri

/**
 * 照片项数据类
 */
data class PhotoItem(
    val id: Long,
    val uri: Uri,
    val dateAdded: Long,
    val size: Long,
    val isVideo: Boolean = false
)
