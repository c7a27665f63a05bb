/*
 * Drives the swipe-to-clean flow over one date range. queryPhotos reads image ids, dates and sizes
 * from MediaStore, newest first. load fills the list and restores saved marks and position only
 * when they were saved for the same filter. Each swipe updates the marked id set and its byte
 * total, advances the index and saves everything. deleteMarkedPhotos removes marked images, then
 * reconciles the list, marks, index and saved state with what was actually removed.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import com.example.remote_camera.ui.photocleaner.SwipeDirection
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 查询筛选范围内的照片，按添加时间倒序。筛选器的范围是毫秒，MediaStore 的 DATE_ADDED 是秒；
 * PhotoItem.dateAdded 取毫秒。
 */
internal fun queryPhotos(context: Context, filter: PhotoCleanerFilter): List<PhotoItem> {
    val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val dateAdded = MediaStore.Images.Media.DATE_ADDED
    // A null range leaves the selection and its arguments null, so every image is returned.
    val range = filter.getDateRange()
    val photos = mutableListOf<PhotoItem>()
    // Filter bounds in milliseconds become seconds by integer division, e.g. 1700000000999 ms
    // queries from 1700000000 s, and the upper bound stays exclusive. A null cursor yields an
    // empty list.
    context.contentResolver.query(
        uri,
        arrayOf(MediaStore.Images.Media._ID, dateAdded, MediaStore.Images.Media.SIZE),
        range?.let { "$dateAdded >= ? AND $dateAdded < ?" },
        range?.let { arrayOf((it.first / 1000).toString(), (it.second / 1000).toString()) },
        "$dateAdded DESC",
    )?.use { cursor ->
        while (cursor.moveToNext()) {
            val id = cursor.getLong(0)
            // Columns follow the projection order: id, date added in seconds (scaled to ms), then
            // size in bytes.
            photos += PhotoItem(id, ContentUris.withAppendedId(uri, id), cursor.getLong(1) * 1000, cursor.getLong(2))
        }
    }
    return photos
}

class PhotoCleanerViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "PhotoCleanerViewModel"
    private var filter: PhotoCleanerFilter = PhotoCleanerFilter.All

    private val _photos = MutableStateFlow<List<PhotoItem>>(emptyList())
    val photos: StateFlow<List<PhotoItem>> = _photos.asStateFlow()

    // 当前审核到的照片，等于照片数时表示已全部看完
    private val _currentIndex = MutableStateFlow(0)
    val currentIndex: StateFlow<Int> = _currentIndex.asStateFlow()

    private val _markedPhotoIds = MutableStateFlow<Set<String>>(emptySet())
    val markedPhotoIds: StateFlow<Set<String>> = _markedPhotoIds.asStateFlow()

    private val _markedTotalSize = MutableStateFlow(0L)
    val markedTotalSize: StateFlow<Long> = _markedTotalSize.asStateFlow()

    private val _isDeleting = MutableStateFlow(false)
    val isDeleting: StateFlow<Boolean> = _isDeleting.asStateFlow()

    /**
     * 读取范围内的照片；若保存的标记属于同一范围，恢复标记和位置。
     */
    fun load(filter: PhotoCleanerFilter) {
        this.filter = filter
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { queryPhotos(getApplication(), filter) }
            // Marks saved for another range are dropped, so a new range starts unmarked at the
            // first photo.
            val pending = PhotoCleanerPersistenceService.loadPendingMarks(getApplication())?.takeIf { it.filter == filter }
            _photos.value = list
            _markedPhotoIds.value = pending?.markedPhotoIds ?: emptySet()
            _markedTotalSize.value = pending?.markedTotalSize ?: 0L
            // Clamped because the gallery may have shrunk since saving: a saved index of 40 with
            // 30 photos becomes 30, the finished state.
            _currentIndex.value = (pending?.currentIndex ?: 0).coerceIn(0, list.size)
        }
    }

    fun setCurrentIndex(index: Int) {
        _currentIndex.value = index
        saveMarks()
    }

    /**
     * 左滑标记删除，右滑保留（取消已有标记），然后前进到下一张。
     */
    fun onSwipe(direction: SwipeDirection) {
        // At index == size there is no photo, so swipes after the end are ignored.
        val photo = _photos.value.getOrNull(_currentIndex.value) ?: return
        val id = photo.id.toString()
        val marked = _markedPhotoIds.value
        // Left on a marked photo or Right on an unmarked one changes no mark but still advances.
        if (direction == SwipeDirection.Left && id !in marked) {
            _markedPhotoIds.value = marked + id
            _markedTotalSize.value += photo.size
        } else if (direction == SwipeDirection.Right && id in marked) {
            _markedPhotoIds.value = marked - id
            _markedTotalSize.value -= photo.size
        }
        setCurrentIndex(_currentIndex.value + 1)
    }

    private fun saveMarks() {
        PhotoCleanerPersistenceService.saveMarks(
            getApplication(), filter, _markedPhotoIds.value, _markedTotalSize.value, _currentIndex.value,
        )
    }

    /**
     * 从相册删除已标记的照片；删除成功的照片从列表和标记中移除，全部删除后清除保存的标记。
     */
    fun deleteMarkedPhotos() {
        viewModelScope.launch {
            _isDeleting.value = true
            val marked = _photos.value.filter { it.id.toString() in _markedPhotoIds.value }
            val deleted = withContext(Dispatchers.IO) {
                // Only photos the resolver reports as removed count; on a SecurityException the
                // error is logged and that photo stays marked.
                marked.filter { photo ->
                    try {
                        getApplication<Application>().contentResolver.delete(photo.uri, null, null) > 0
                    } catch (e: SecurityException) {
                        LogHelper.e(TAG, "删除照片失败: ${photo.uri}", e)
                        false
                    }
                }
            }
            // 当前位置之前被删掉几张，位置就前移几张，仍指向同一张照片
            _currentIndex.value -= deleted.count { _photos.value.indexOf(it) < _currentIndex.value }
            _photos.value = _photos.value - deleted.toSet()
            _markedPhotoIds.value = _markedPhotoIds.value - deleted.map { it.id.toString() }.toSet()
            _markedTotalSize.value -= deleted.sumOf { it.size }
            // Saved state is cleared once no marks remain; otherwise it is rewritten with what is
            // left.
            if (_markedPhotoIds.value.isEmpty()) PhotoCleanerPersistenceService.clearMarks(getApplication()) else saveMarks()
            _isDeleting.value = false
        }
    }
}
