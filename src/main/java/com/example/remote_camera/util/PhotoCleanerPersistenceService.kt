/*
 * Keeps one pending set of photo-cleaner marks as a JSON string under a single SharedPreferences
 * key, so each save replaces the previous one. saveMarks turns the filter into its id string and
 * stores it with the marked ids, their total size and the current index. loadPendingMarks reads
 * the JSON back and rebuilds the filter through parseFilter. It removes the stored entry when the
 * id list is empty or the filter id cannot be parsed. hasPendingMarks reads the same key but only
 * checks that the id list is non-empty.
 */
package com.example.remote_camera.util

import android.content.Context
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.google.gson.Gson

/**
 * 照片清理器持久化服务
 * 负责标记数据的本地存储
 */
object PhotoCleanerPersistenceService {
    private const val PREFS_NAME = "photo_cleaner_prefs"
    private const val KEY_PENDING_MARKS = "photo_cleaner_pending_marks"
    
    private val gson = Gson()
    
    /**
     * 保存标记数据
     */
    fun saveMarks(
        context: Context,
        filter: PhotoCleanerFilter,
        markedPhotoIds: Set<String>,
        markedTotalSize: Long,
        currentIndex: Int
    ) {
        // The set is stored as a list for Gson, and the save time goes in as a timestamp.
        val data = PhotoCleanerPersistenceData(
            filterId = filter.getId(),
            markedPhotoIds = markedPhotoIds.toList(),
            markedTotalSize = markedTotalSize,
            currentIndex = currentIndex,
            timestamp = System.currentTimeMillis()
        )
        
        val json = gson.toJson(data)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_MARKS, json)
            .apply()
    }
    
    /**
     * 读取标记数据
     */
    fun loadPendingMarks(context: Context): PendingMarksResult? {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_MARKS, null) ?: return null
        
        return try {
            val data = gson.fromJson(json, PhotoCleanerPersistenceData::class.java)
            
            // An empty id list counts as nothing pending, so the leftover entry is deleted rather
            // than returned.
            if (data.markedPhotoIds.isEmpty()) {
                clearMarks(context)
                return null
            }
            
            val filter = parseFilter(data.filterId)
            // An unparseable filter id also deletes the entry, so later loads do not hit it again.
            if (filter == null) {
                clearMarks(context)
                return null
            }
            
            PendingMarksResult(
                filter = filter,
                markedPhotoIds = data.markedPhotoIds.toSet(),
                markedTotalSize = data.markedTotalSize,
                currentIndex = data.currentIndex
            )
        } catch (e: Exception) {
            // If the JSON cannot be parsed, null is returned but the stored entry stays in place.
            null
        }
    }
    
    /**
     * 清除标记数据
     */
    fun clearMarks(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_MARKS)
            .apply()
    }
    
    /**
     * 检查是否有待处理的标记
     */
    fun hasPendingMarks(context: Context): Boolean {
        val json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_MARKS, null) ?: return false
        
        return try {
            val data = gson.fromJson(json, PhotoCleanerPersistenceData::class.java)
            // The filter id is not parsed here, only the id list is checked.
            data.markedPhotoIds.isNotEmpty()
        } catch (e: Exception) {
            false
        }
    }
    
    fun parseFilter(filterId: String): PhotoCleanerFilter? {
        return when {
            filterId == "photo-cleaner-filter-all" -> PhotoCleanerFilter.All
            else -> {
                // For example, "photo-cleaner-filter-7-3" gives ["7", "3"], which becomes Month(7,
                // 3). Three parts become a Day, and any other count gives null.
                val parts = filterId.removePrefix("photo-cleaner-filter-").split("-")
                when (parts.size) {
                    2 -> {
                        try {
                            PhotoCleanerFilter.Month(parts[0].toInt(), parts[1].toInt())
                        } catch (e: NumberFormatException) {
                            null
                        }
                    }
                    3 -> {
                        try {
                            PhotoCleanerFilter.Day(
                                parts[0].toInt(),
                                parts[1].toInt(),
                                parts[2].toInt()
                            )
                        } catch (e: NumberFormatException) {
                            null
                        }
                    }
                    else -> null
                }
            }
        }
    }
}
