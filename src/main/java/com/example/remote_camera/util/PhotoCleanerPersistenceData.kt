package com.example.remote_camera.util

/**
 * 照片清理标记的存储格式（Gson 序列化）
 */
data class PhotoCleanerPersistenceData(
    val filterId: String,
    val markedPhotoIds: List<String>,
    val markedTotalSize: Long,
    val currentIndex: Int,
    val timestamp: Long
)
