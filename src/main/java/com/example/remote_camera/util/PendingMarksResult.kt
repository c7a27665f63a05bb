package com.example.remote_camera.util

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter

/**
 * 恢复的标记数据
 */
data class PendingMarksResult(
    val filter: PhotoCleanerFilter,
    val markedPhotoIds: Set<String>,
    val markedTotalSize: Long,
    val currentIndex: Int
)
