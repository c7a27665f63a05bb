/*
 * Describes which photos a cleaning pass covers: all of them, one calendar month, or one day. Each
 * filter can give a string id, a Chinese display title, and a half-open millisecond range for
 * querying. Month values are 1-based in these classes and become Calendar's 0-based month only
 * inside the methods.
 */
package com.example.remote_camera.feature.photocleaner.model

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 照片清理筛选器
 */
sealed class PhotoCleanerFilter {
    object All : PhotoCleanerFilter()
    data class Month(val year: Int, val month: Int) : PhotoCleanerFilter() // month: 1-12
    data class Day(val year: Int, val month: Int, val day: Int) : PhotoCleanerFilter() // month: 1-12

    /**
     * Numbers are inserted without zero-padding, so month 3 gives an id ending "-3", not "-03".
     * Day ids have one more segment, so they never match Month ids.
     */
    fun getId(): String {
        return when (this) {
            is All -> "photo-cleaner-filter-all"
            is Month -> "photo-cleaner-filter-$year-$month"
            is Day -> "photo-cleaner-filter-$year-$month-$day"
        }
    }

    fun getLocalizedTitle(): String {
        return when (this) {
            is All -> "所有照片"
            is Month -> {
                // Only the date fields are set, and the current time of day stays in the Calendar.
                // This does not matter because the pattern prints only the year and month.
                val calendar = Calendar.getInstance().apply {
                    set(year, month - 1, 1)
                }
                val formatter = SimpleDateFormat("yyyy年MM月", Locale.getDefault())
                formatter.format(calendar.time)
            }
            is Day -> {
                val calendar = Calendar.getInstance().apply {
                    set(year, month - 1, day)
                }
                val formatter = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
                formatter.format(calendar.time)
            }
        }
    }

    fun getDateRange(): Pair<Long, Long>? {
        // clear() zeroes the time fields, so each range starts at local midnight in the default
        // time zone.
        val calendar = Calendar.getInstance().apply {
            // 清除时间部分，只保留日期
            clear()
        }
        return when (this) {
            is All -> null // 所有照片不需要日期范围
            is Month -> {
                calendar.set(year, month - 1, 1)
                val startOfMonth = calendar.timeInMillis
                // 结束时间为下个月第一天的开始（不包含）
                calendar.add(Calendar.MONTH, 1)
                val endOfMonth = calendar.timeInMillis
                Pair(startOfMonth, endOfMonth)
            }
            is Day -> {
                calendar.set(year, month - 1, day)
                val startOfDay = calendar.timeInMillis
                // 结束时间为第二天的开始（不包含）
                calendar.add(Calendar.DAY_OF_MONTH, 1)
                val endOfDay = calendar.timeInMillis
                Pair(startOfDay, endOfDay)
            }
        }
    }
}
