/*
 * Builds the photo cleaner's range picker. load reads any saved unfinished marks, then queries all
 * photos once and derives an all-photos summary and one summary per calendar month.
 * loadDaySummaries queries a chosen range again and splits it by day. Grouping uses the default
 * time zone on each photo's millisecond timestamp, and since queryPhotos returns newest first,
 * each group's first photo is its newest.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import com.example.remote_camera.util.PendingMarksResult
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhotoCleanerRangeSelectionViewModel(application: Application) : AndroidViewModel(application) {
    // 所有照片的摘要
    private val _allSummary = MutableStateFlow<PhotoCleanerRangeSummary?>(null)
    val allSummary: StateFlow<PhotoCleanerRangeSummary?> = _allSummary.asStateFlow()

    // 按月份的摘要，最新的月份在前
    private val _monthSummaries = MutableStateFlow<List<PhotoCleanerRangeSummary>>(emptyList())
    val monthSummaries: StateFlow<List<PhotoCleanerRangeSummary>> = _monthSummaries.asStateFlow()

    // 未完成的标记
    private val _pendingMarks = MutableStateFlow<PendingMarksResult?>(null)
    val pendingMarks: StateFlow<PendingMarksResult?> = _pendingMarks.asStateFlow()

    fun load() {
        // Loaded on the calling thread before the query starts, so pendingMarks is set before any
        // summary.
        _pendingMarks.value = PhotoCleanerPersistenceService.loadPendingMarks(getApplication())
        viewModelScope.launch {
            val photos = withContext(Dispatchers.IO) { queryPhotos(getApplication(), PhotoCleanerFilter.All) }
            _allSummary.value = summarize(PhotoCleanerFilter.All, photos)
            // groupBy keeps keys in the order it first sees them, so newest-first photos give
            // newest-first months; Calendar.MONTH is zero-based, so a March photo gives
            // Month(year, 3).
            _monthSummaries.value = photos.groupBy { calendarOf(it).let { c -> PhotoCleanerFilter.Month(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1) } }
                .map { (filter, list) -> summarize(filter, list) }
        }
    }

    /**
     * 某个月份内按天的摘要
     */
    suspend fun loadDaySummaries(summary: PhotoCleanerRangeSummary): List<PhotoCleanerRangeSummary> =
        withContext(Dispatchers.IO) {
            // Uses the summary's own filter, so the days reflect the gallery at this call rather
            // than the list load read.
            queryPhotos(getApplication(), summary.filter)
                .groupBy { calendarOf(it).let { c -> PhotoCleanerFilter.Day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)) } }
                .map { (filter, list) -> summarize(filter, list) }
        }

    /**
     * Makes a fresh Calendar in the default zone for each photo, so day and month follow the
     * device's local date.
     */
    private fun calendarOf(photo: PhotoItem) = Calendar.getInstance().apply { timeInMillis = photo.dateAdded }

    // 照片已按时间倒序，第一张即最新的一张，作代表图
    private fun summarize(filter: PhotoCleanerFilter, photos: List<PhotoItem>) = PhotoCleanerRangeSummary(
        id = filter.getId(),
        filter = filter,
        assetCount = photos.size,
        representativeAsset = photos.firstOrNull(),
        latestDate = photos.firstOrNull()?.dateAdded ?: 0L,
    )
}
