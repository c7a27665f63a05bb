/*
 * Drives a video frame-extraction screen: it holds the chosen video, the player position, timeline
 * thumbnails, a clip range and the export flow for still frames, video clips and Live Photos, all
 * exposed as Compose state or StateFlows for the UI to observe. Setting videoUri resets every
 * per-video flag and cancels background jobs. The UI then pushes position and duration through
 * updatePlayerState, and the clip setters clamp against that duration. Each export first passes a
 * monthly quota check, then runs as the single exportJob, prefers the preview URI when one exists,
 * and updates exportState, the persisted counter and the dialog flags from the result. Persistent
 * counters and preference flags live in StorageManager under the keys declared here, and each kind
 * of long-running work is tracked in its own Job field so a newer call can cancel an older one.
 */
package com.example.remote_camera.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.R
import com.example.remote_camera.ui.videoextraction.ExtractionMode
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.FFmpegToolKit
import com.example.remote_camera.util.FrameExportResult
import com.example.remote_camera.util.LivePhotoExportResult
import com.example.remote_camera.util.LivePhotoExporter
import com.example.remote_camera.util.LogHelper
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.util.VideoFrameExporter
import com.example.remote_camera.util.VideoThumbnail
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

/**
 * Holds all per-video state in memory for the ViewModel's lifetime, so it survives configuration
 * changes; onCleared cancels the tracked jobs and recycles thumbnail bitmaps.
 */
class VideoFrameExtractionViewModel : ViewModel() {
    /**
     * Log tag shared by every Log and LogHelper call in this class.
     */
    internal val TAG = "VideoFrameExtractionVM"
    
    // 提取模式
    var selectedMode by mutableStateOf(ExtractionMode.STATIC_IMAGE)
        /**
         * Only setMode changes the mode, and it also seeds the clip range when entering a
         * clip-based mode.
         */
        private set
    
    // HDR导出开关
    var enableHdr by mutableStateOf(false)
        /**
         * Written by HDR detection after a new video loads and flipped by toggleHdr; static-frame
         * export reads it when the job starts.
         */
        private set
    
    // 播放器状态
    private val _playerState = MutableStateFlow(VideoPlayerState())
    /**
     * updatePlayerState replaces this as a whole; its duration and currentPosition feed every clip
     * calculation and export time, so a zero duration makes clampTime pin all times to 0.
     */
    val playerState: StateFlow<VideoPlayerState> = _playerState.asStateFlow()
    
    // 缩略图列表
    private val _thumbnails = MutableStateFlow<List<VideoThumbnail>>(emptyList())
    val thumbnails: StateFlow<List<VideoThumbnail>> = _thumbnails.asStateFlow()
    
    // 是否正在提取缩略图
    private val _isExtractingThumbnails = MutableStateFlow(false)
    /**
     * True only while extractThumbnailsInternal runs for the job that owns the thumbnail state;
     * its finally block clears it.
     */
    val isExtractingThumbnails: StateFlow<Boolean> = _isExtractingThumbnails.asStateFlow()
    
    // 是否正在初始化（用于显示进度条）
    private val _isInitializing = MutableStateFlow(false)
    /**
     * extractThumbnails raises this before launching, so the progress bar appears before the first
     * suspension; it is cleared together with the thumbnail flag.
     */
    val isInitializing: StateFlow<Boolean> = _isInitializing.asStateFlow()
    
    // 当前提取状态
    internal val _exportState = MutableStateFlow<ExportState>(ExportState.Idle)
    /**
     * Each export job sets Exporting(0f) when it starts and Idle or Success when it finishes; the
     * backing flow is internal, so code elsewhere in the module can also write it.
     */
    val exportState: StateFlow<ExportState> = _exportState.asStateFlow()
    
    // Toast消息显示
    private val _toastMessage = MutableStateFlow<String?>(null)
    /**
     * Holds one message at a time; showToast sets it and sets it back to null two seconds later.
     */
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()
    
    // VIP限制相关
    // 月免费额度
    private val MONTHLY_FREE_QUOTA = 10
    
    // 额度超限弹窗显示状态
    private val _showQuotaExceededDialog = MutableStateFlow(false)
    /**
     * Any export entry point whose quota check fails raises this; the UI lowers it through
     * hideQuotaExceededDialog.
     */
    val showQuotaExceededDialog: StateFlow<Boolean> = _showQuotaExceededDialog.asStateFlow()
    
    // 评分弹窗显示状态
    private val _showRatingDialog = MutableStateFlow(false)
    /**
     * Set only after a successful static-frame export whose monthly count is a multiple of 7 while
     * the persisted shown flag is still false.
     */
    val showRatingDialog: StateFlow<Boolean> = _showRatingDialog.asStateFlow()
    
    // 导出失败弹窗显示状态
    private val _showExtractFailedDialog = MutableStateFlow(false)
    /**
     * Raised for every export result of type Error, in all three modes.
     */
    val showExtractFailedDialog: StateFlow<Boolean> = _showExtractFailedDialog.asStateFlow()
    
    // 预处理后的视频URI（如果适配过，用于编辑预览和导出）
    internal val _previewVideoUri = MutableStateFlow<Uri?>(null)
    /**
     * When non-null, this replaces videoUri for both playback and export.
     */
    val previewVideoUri: StateFlow<Uri?> = _previewVideoUri.asStateFlow()
    
    // 预览视频适配进度（0-1）
    internal val _previewGenerationProgress = MutableStateFlow(0f)
    val previewGenerationProgress: StateFlow<Float> = _previewGenerationProgress.asStateFlow()
    
    // 是否正在适配预览视频
    internal val _isGeneratingPreview = MutableStateFlow(false)
    val isGeneratingPreview: StateFlow<Boolean> = _isGeneratingPreview.asStateFlow()
    
    // 是否需要预览视频
    internal val _needsPreview = MutableStateFlow(false)
    val needsPreview: StateFlow<Boolean> = _needsPreview.asStateFlow()
    
    // 预处理提示弹窗显示状态
    private val _showPreprocessHint = MutableStateFlow(false)
    val showPreprocessHint: StateFlow<Boolean> = _showPreprocessHint.asStateFlow()
    
    // 是否已完成预处理
    internal val _isPreprocessCompleted = MutableStateFlow(false)
    /**
     * This flag and the other preview flags above are reset to false, 0 or null by the videoUri
     * setter for each new video.
     */
    val isPreprocessCompleted: StateFlow<Boolean> = _isPreprocessCompleted.asStateFlow()
    
    // 缩略图提取互斥锁（确保同一时间只有一个提取任务在进行）
    private val isExtractingThumbnailsLock = AtomicBoolean(false)
    
    // Live Photo / Video 片段时间（毫秒）
    private val _clipStartTime = MutableStateFlow(0L)
    /**
     * Start of the clip in milliseconds. Together with clipEndTime it bounds the Video export and
     * the motion part of a Live Photo, and getClipDuration is their non-negative difference.
     */
    val clipStartTime: StateFlow<Long> = _clipStartTime.asStateFlow()
    
    private val _clipEndTime = MutableStateFlow(0L)
    /**
     * Seeded by initializeDefaultClipRange and moved by the clip setters, each of which clamps it
     * to [0, duration].
     */
    val clipEndTime: StateFlow<Long> = _clipEndTime.asStateFlow()
    
    // 默认片段时长（毫秒）：Live Photo 和 Video 模式统一为 3000ms
    val defaultClipDurationMs: Long = 3000L // 3秒（Live Photo 和 Video 共用）
    
    // 基于 Calendar 的计数与月份标识 key
    private val KEY_EXPORT_COUNT = "video_frame_export_count"
    /**
     * The counter and its year-month stamp are stored side by side; checkAndResetMonthlyCounter
     * zeroes the counter whenever the stamp differs from the current month.
     */
    private val KEY_EXPORT_MONTH = "video_frame_export_month"
    
    /**
     * Once markRatingDialogShown persists this as true, the rating dialog is never raised again.
     */
    private val KEY_RATING_DIALOG_SHOWN = "rating_dialog_shown"
    
    // 提示相关的StorageManager key
    private val KEY_PREPROCESS_HINT_DONT_SHOW = "preprocess_hint_dont_show" // 用户选择不再提醒（预处理提示）
    
    /**
     * Each Job field holds the latest launch of one kind of work; starting a new one cancels the
     * previous, and onCleared cancels all of them.
     */
    private var positionUpdateJob: Job? = null
    /**
     * ownsThumbnailState compares this by identity, so it must point at the most recently launched
     * thumbnail job.
     */
    private var thumbnailExtractionJob: Job? = null
    // A cancelled thumbnail job leaves the lock and progress flags alone once a newer one is running.
    private fun ownsThumbnailState(job: Job?) = thumbnailExtractionJob?.isActive != true || thumbnailExtractionJob === job
    /**
     * Shared by all three export modes, so starting any export cancels one that is already
     * running.
     */
    private var exportJob: Job? = null
    private var hdrDetectionJob: Job? = null
    private var previewGenerationJob: Job? = null
    
    // 已提取缩略图的URI（用于避免重复提取）
    private var extractedThumbnailsUri: Uri? = null
    
    /**
     * 初始化时检查并重置额度（确保每个月自动重置）
     */
    init {
        // Runs on construction, so a count persisted in an earlier month is zeroed before any
        // quota query.
        checkAndResetMonthlyCounter()
    }
    
    /**
     * 检查并重置月度计数器（如果进入新月份）
     * 使用 Calendar 进行准确的月份判断
     */
    private fun checkAndResetMonthlyCounter() {
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH) // 0-11
        
        val savedMonth = StorageManager.getInt(KEY_EXPORT_MONTH, -1)
        // Year times 100 plus the zero-based month gives one integer per calendar month, because
        // the month index stays below 12. For example, year Y and May (index 4) give Y*100+4. The
        // stored default of -1 never matches, so the first run always resets.
        val currentYearMonth = currentYear * 100 + currentMonth // 年月组合，用于判断月份变化
        
        // 如果保存的月份信息不存在或与当前月份不同，重置计数器
        if (savedMonth != currentYearMonth) {
            // The count is zeroed before the stamp is written, and both writes happen on every
            // month change.
            StorageManager.putInt(KEY_EXPORT_COUNT, 0)
            StorageManager.putInt(KEY_EXPORT_MONTH, currentYearMonth)
            Log.d(TAG, "新月份，重置导出计数器: year=$currentYear, month=${currentMonth + 1}")
        }
    }
    
    /**
     * 检查是否可以导出（VIP无限制，非VIP需要检查额度）
     * @return true 如果可以导出，false 如果额度已用完
     */
    fun canExport(): Boolean {
        // VIP users skip both the month check and the count, but incrementExportCount still counts
        // their successful exports.
        val isVip = AuthManager.isVip().value
        if (isVip) {
            return true // VIP用户无限制
        }
        
        // 非VIP用户检查额度
        checkAndResetMonthlyCounter() // 确保月份正确
        // With a quota of 10, counts 0 through 9 allow an export and a count of 10 blocks it, so
        // ten exports fit in one month.
        val currentCount = StorageManager.getInt(KEY_EXPORT_COUNT, 0)
        return currentCount < MONTHLY_FREE_QUOTA
    }
    
    /**
     * 获取当前导出次数
     */
    fun getCurrentExportCount(): Int {
        // The month check runs first, so a count left over from a previous month is reported as 0.
        checkAndResetMonthlyCounter() // 确保月份正确
        return StorageManager.getInt(KEY_EXPORT_COUNT, 0)
    }
    
    /**
     * 获取月免费额度
     */
    fun getMonthlyFreeQuota(): Int {
        return MONTHLY_FREE_QUOTA
    }
    
    /**
     * 增加导出次数
     */
    private fun incrementExportCount() {
        // The month check runs before the read, so the first export of a new month writes 1 rather
        // than continuing the old total.
        checkAndResetMonthlyCounter() // 确保月份正确
        val currentCount = StorageManager.getInt(KEY_EXPORT_COUNT, 0)
        val newCount = currentCount + 1
        StorageManager.putInt(KEY_EXPORT_COUNT, newCount)
        Log.d(TAG, "导出计数增加: $newCount/$MONTHLY_FREE_QUOTA")
    }
    
    /**
     * 显示额度超限弹窗
     */
    fun showQuotaExceededDialog() {
        _showQuotaExceededDialog.value = true
    }
    
    /**
     * 隐藏额度超限弹窗
     */
    fun hideQuotaExceededDialog() {
        _showQuotaExceededDialog.value = false
    }
    
    /**
     * 隐藏评分弹窗
     */
    fun hideRatingDialog() {
        _showRatingDialog.value = false
    }
    
    /**
     * 显示导出失败弹窗
     */
    fun showExtractFailedDialog() {
        _showExtractFailedDialog.value = true
    }
    
    /**
     * 隐藏导出失败弹窗
     */
    fun hideExtractFailedDialog() {
        _showExtractFailedDialog.value = false
    }
    
    /**
     * 标记评分弹窗已显示
     */
    fun markRatingDialogShown() {
        // This only sets the persisted flag; hiding the dialog is the separate hideRatingDialog
        // call.
        StorageManager.putBoolean(KEY_RATING_DIALOG_SHOWN, true)
    }
    
    // 视频URI
    var videoUri: Uri? = null
        set(uri) {
            // Order matters here. releaseThumbnails recycles the old bitmaps before the list is
            // emptied, and clearing extractedThumbnailsUri makes the next extractThumbnails call
            // run even if the same URI is set again.
            field = uri
            // 释放旧缩略图
            releaseThumbnails()
            // 清除缩略图提取URI记录，确保新视频可以重新提取缩略图
            extractedThumbnailsUri = null
            // 重置HDR开关（等待自动检测）
            enableHdr = false
            // 取消之前的HDR检测和预览生成任务
            hdrDetectionJob?.cancel()
            // Cancelling these jobs stops work that was started for the previous URI; detectHdr
            // rethrows the cancellation, so enableHdr stays false until a new detection finishes.
            previewGenerationJob?.cancel()
            // 重置预览状态
            _previewVideoUri.value = null
            _previewGenerationProgress.value = 0f
            _isGeneratingPreview.value = false
            _needsPreview.value = false
            _showPreprocessHint.value = false
            _isPreprocessCompleted.value = false
            // 重置视频尺寸
            originalVideoWidth = 0
            // The cached dimensions go back to 0 for each new video.
            originalVideoHeight = 0
            // 取消正在进行的提取任务并释放锁
            thumbnailExtractionJob?.cancel()
            // The lock is forced open because the cancelled thumbnail job's finally may run later.
            // That job then sees no active job in ownsThumbnailState and clears the progress flags
            // itself, but it leaves the lock alone if a newer extraction has already started.
            isExtractingThumbnailsLock.set(false)
            
            // A non-null URI keeps the old player state until the UI reports new values; only
            // clearing the video resets it and stops the position job.
            if (uri == null) {
                // 清除视频时，完全重置状态
                _playerState.value = VideoPlayerState()
                _thumbnails.value = emptyList()
                positionUpdateJob?.cancel()
            }
        }
    
    /**
     * 检测当前视频是否为HDR视频
     * 
     * @param context 应用上下文
     */
    fun detectHdr(context: Context) {
        // Returns silently when no video is set.
        val uri = videoUri ?: return
        
        // 取消之前的检测任务
        hdrDetectionJob?.cancel()
        
        // A cancellation inside withContext surfaces as CancellationException, which the catch
        // below rethrows, so a cancelled detection leaves enableHdr to the newer one.
        hdrDetectionJob = viewModelScope.launch {
            try {
                // The check runs on the IO dispatcher and the result is applied back in
                // viewModelScope; a later call cancels this one first, so only the newest result
                // lands.
                val isHdrVideo = withContext(Dispatchers.IO) {
                    isHdr(context, uri)
                }
                
                // 自动设置为是否为HDR视频
                enableHdr = isHdrVideo
                
                Log.d(TAG, "视频HDR检测完成: ${if (isHdrVideo) "HDR" else "SDR"}, HDR开关设置为: $enableHdr")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Any failure other than cancellation is logged and falls back to SDR.
                LogHelper.e(TAG, "HDR检测异常", e)
                // 异常时默认为SDR，不启用HDR导出
                enableHdr = false
            }
        }
    }
    
    /**
     * 提取缩略图
     * @param context Android上下文
     * @param durationMs 视频时长（毫秒）
     * @param thumbnailSize 缩略图尺寸（默认120）
     */
    fun extractThumbnails(context: Context, durationMs: Long, thumbnailSize: Int = 120) {
        // Does nothing without a video.
        val uri = videoUri ?: return
        
        // 如果URI未变化且已有缩略图，跳过重复提取
        if (extractedThumbnailsUri == uri && _thumbnails.value.isNotEmpty()) {
            // Skipping needs both conditions, the same URI and a non-empty list, so an earlier run
            // that produced no thumbnails triggers a new extraction.
            Log.d(TAG, "缩略图已提取过，跳过重复提取 (URI: $uri)")
            return
        }
        
        // 检查是否有任务正在进行中，如果有则跳过本次调用
        if (!isExtractingThumbnailsLock.compareAndSet(false, true)) {
            // compareAndSet flips the lock from false to true atomically, so only the first of two
            // overlapping calls launches; the second logs and returns without touching the
            // progress flags.
            Log.d(TAG, "缩略图提取任务正在进行中，跳过本次调用 (URI: $uri)")
            return
        }
        
        // 设置初始化状态，显示进度条
        _isInitializing.value = true
        
        // 取消之前的提取任务（如果有）
        thumbnailExtractionJob?.cancel()
        
        // The URI is captured before launch, so a later change to videoUri does not redirect this
        // job; the setter cancels it instead.
        thumbnailExtractionJob = viewModelScope.launch {
            // 确保在协程完成时释放锁
            try {
                // 提取缩略图
                Log.d(TAG, "开始提取缩略图... (URI: $uri)")
                // extractedThumbnailsUri is recorded only if this returns normally, so a cancelled
                // or failed run leaves it unset and the next call retries.
                extractThumbnailsInternal(context, uri, durationMs, thumbnailSize)
                
                // 记录已提取缩略图的URI
                extractedThumbnailsUri = uri
                
                Log.d(TAG, "初始化完成（包括缩略图加载）")
            } finally {
                // 释放锁 (unless a newer extraction has taken it since this job was cancelled)
                if (ownsThumbnailState(coroutineContext[Job])) {
                    // Without this ownership check, an old cancelled job finishing late would
                    // unlock while a newer extraction holds the lock, and a third call could then
                    // start in parallel.
                    isExtractingThumbnailsLock.set(false)
                }
            }
        }
    }
    
    /**
     * 内部方法：提取缩略图（支持可取消）
     */
    private suspend fun extractThumbnailsInternal(
        context: Context,
        uri: Uri,
        durationMs: Long,
        thumbnailSize: Int
    ) {
        // 释放旧缩略图
        releaseThumbnails()
        
        // Both flags are cleared in the finally block, including on cancellation, so the progress
        // bar can never stay visible after the job ends; a cancelled job leaves them to a newer one.
        _isExtractingThumbnails.value = true
        _isInitializing.value = true
        try {
            // Decoding runs on IO. If the job is cancelled, withContext throws
            // CancellationException and _thumbnails keeps the empty list set by releaseThumbnails
            // above.
            val videoThumbnails = withContext(Dispatchers.IO) {
                extractVideoThumbnails(context, uri, durationMs, thumbnailSize)
            }
            
            // 为带位图的缩略图附加ImageBitmap
            val compatibleThumbnails = videoThumbnails.map { thumbnail ->
                if (thumbnail.bitmap != null) {
                    // asImageBitmap wraps the same Android Bitmap instead of copying its pixels,
                    // so the recycle in releaseThumbnails also invalidates this ImageBitmap;
                    // entries without a bitmap pass through unchanged.
                    thumbnail.copy(
                        imageBitmap = thumbnail.bitmap.asImageBitmap()
                    )
                } else {
                    thumbnail
                }
            }
            
            Log.d(TAG, "缩略图提取完成: ${compatibleThumbnails.size} 个")
            // 更新UI状态
            _thumbnails.value = compatibleThumbnails
        } finally {
            // 隐藏缩略图提取指示器和进度条
            if (ownsThumbnailState(coroutineContext[Job])) {
                // Only the owning job clears the flags, so a cancelled older job cannot hide the
                // progress of the extraction that replaced it.
                _isExtractingThumbnails.value = false
                _isInitializing.value = false
            }
        }
    }
    
    /**
     * 生成预览视频
     * @param context Android上下文
     */
    fun generatePreviewVideo(context: Context) {
        // Closes the hint first, then replaces any running preview job with one bound to the
        // current URI; the suspend overload with the same name does the work.
        val uri = videoUri ?: return
        
        // 隐藏提示弹窗
        _showPreprocessHint.value = false
        
        // 取消之前的生成任务
        previewGenerationJob?.cancel()
        
        previewGenerationJob = viewModelScope.launch {
            generatePreviewVideo(context, uri)
        }
    }
    
    /**
     * 判断是否需要预览视频
     * @param context Android上下文
     */
    fun checkNeedsPreview(context: Context) {
        // The Job is not stored, so the videoUri setter does not cancel it; viewModelScope still
        // cancels it when the ViewModel is cleared.
        val uri = videoUri ?: return
        
        viewModelScope.launch {
            checkNeedsPreview(context, uri)
        }
    }
    
    /**
     * 检查是否应该显示预处理提示
     * 只有在用户选择"不再提醒"后才返回 false，其他情况都返回 true
     */
    private fun shouldShowPreprocessHint(): Boolean {
        // 检查是否选择了"不再提醒"
        return !StorageManager.getBoolean(KEY_PREPROCESS_HINT_DONT_SHOW, false)
    }
    
    /**
     * 显示预处理提示
     */
    fun showPreprocessHint() {
        // 每次都显示提示（即使已经预处理过），只要用户没有选择"不再提醒"
        if (shouldShowPreprocessHint()) {
            // Shown every time it is requested unless the persisted dont-show flag is set, even
            // after preprocessing has completed.
            _showPreprocessHint.value = true
        }
    }
    
    /**
     * 隐藏预处理提示
     */
    fun hidePreprocessHint() {
        _showPreprocessHint.value = false
    }
    
    /**
     * 用户选择"不再提醒"预处理提示
     */
    fun setDontShowPreprocessHint() {
        // The persisted flag makes shouldShowPreprocessHint return false for later videos too,
        // because the videoUri setter does not clear it.
        StorageManager.putBoolean(KEY_PREPROCESS_HINT_DONT_SHOW, true)
        _showPreprocessHint.value = false
        Log.d(TAG, "用户选择不再提醒预处理提示")
    }
    
    /**
     * 获取用于播放的视频URI（优先使用预览视频，否则使用原始视频）
     */
    fun getVideoUriForPlayback(): Uri? {
        // The preview URI wins when set, otherwise the original; the result is null only when
        // neither exists.
        return _previewVideoUri.value ?: videoUri
    }
    
    /**
     * 获取用于导出的视频URI（优先使用预览视频，否则使用原始视频）
     */
    fun getVideoUriForExport(): Uri? {
        // Resolves the same way as getVideoUriForPlayback, so export reads the same video the user
        // previews.
        return _previewVideoUri.value ?: videoUri
    }
    
    private fun releaseThumbnails() {
        // Recycles each bitmap before dropping the list; ImageBitmaps built from those bitmaps
        // must not be drawn after this.
        _thumbnails.value.forEach { it.bitmap?.recycle() }
        _thumbnails.value = emptyList()
    }
    
    fun setMode(mode: ExtractionMode) {
        // The clip range is seeded only when entering LIVE_PHOTO or VIDEO from another mode;
        // switching between those two keeps the user's range, and re-selecting the same mode does
        // nothing extra.
        val oldMode = selectedMode
        selectedMode = mode
        // 当从其他模式切换到 LIVE_PHOTO 或 VIDEO 模式时，初始化默认片段范围
        if ((mode == ExtractionMode.LIVE_PHOTO || mode == ExtractionMode.VIDEO) && 
            oldMode != ExtractionMode.LIVE_PHOTO && oldMode != ExtractionMode.VIDEO) {
            initializeDefaultClipRange()
        }
    }
    
    /**
     * 切换HDR导出开关
     */
    fun toggleHdr() {
        // A manual toggle overrides the detected value until the next detection or video change
        // resets it.
        enableHdr = !enableHdr
        Log.d(TAG, "HDR 导出开关: ${if (enableHdr) "启用" else "禁用"}")
    }
    
    // 缓存视频尺寸
    internal var originalVideoWidth: Int = 0
    internal var originalVideoHeight: Int = 0
    
    
    
    /**
     * 初始化默认片段范围（Live Photo 和 Video 统一使用 3 秒）
     * 如果能取出来的一部分时间线不到 3 秒，则实际能到这个范围即可
     * 加入边界检测，确保 3 秒范围完全在视频内，且播放器时间可以在片段范围内保持
     */
    private fun initializeDefaultClipRange() {
        // The 3 s window is centred on the playhead: position 5000 with duration 10000 gives
        // 3500..6500.
        val currentPos = _playerState.value.currentPosition
        val duration = _playerState.value.duration
        
        // 如果 duration 为 0，使用默认的 0-3秒范围
        if (duration <= 0) {
            // Without a known duration the range falls back to 0..3000; the 30 s cap leaves that
            // value unchanged.
            _clipStartTime.value = 0L
            _clipEndTime.value = defaultClipDurationMs.coerceAtMost(30_000L)
            Log.d(TAG, "初始化片段范围（无视频时长）: 起始=${_clipStartTime.value}ms, 结束=${_clipEndTime.value}ms")
            return
        }
        
        // 默认片段时长（Live Photo 和 Video 统一使用 3 秒）
        val clipDuration = defaultClipDurationMs
        
        // 计算默认起始和结束时间（以当前播放位置为中心）
        val halfDuration = clipDuration / 2
        // halfDuration is 1500 by integer division, so the unadjusted window is exactly 3000 ms
        // wide.
        var defaultStart = currentPos - halfDuration
        var defaultEnd = currentPos + halfDuration
        
        // 加入边界检测：确保 3 秒范围完全在视频内，且当前播放位置在片段范围内
        when {
            // This branch is checked first, so a window that overflows both ends of a video
            // shorter than 3 s lands here: position 1000 with duration 2000 gives 0..2000.
            defaultStart < 0 -> {
                // 当前位置太靠前，将范围后移，确保从 0 开始
                defaultStart = 0
                // Example: position 1000 in a 10000 ms video starts at -500, so the range becomes
                // 0..3000.
                defaultEnd = clipDuration.coerceAtMost(duration)
                Log.d(TAG, "初始化片段范围（边界调整-开头）: 当前=${formatTime(currentPos)}, " +
                        "起始=${formatTime(defaultStart)}, 结束=${formatTime(defaultEnd)}")
            }
            // Example: position 9000 in a 10000 ms video would end at 10500, so the range becomes
            // 7000..10000.
            defaultEnd > duration -> {
                // 当前位置太靠后，将范围前移，确保在视频结尾
                defaultEnd = duration
                // coerceAtLeast handles videos shorter than the clip: duration 2000 with position
                // 1800 gives start 0.
                defaultStart = (duration - clipDuration).coerceAtLeast(0)
                Log.d(TAG, "初始化片段范围（边界调整-结尾）: 当前=${formatTime(currentPos)}, " +
                        "起始=${formatTime(defaultStart)}, 结束=${formatTime(defaultEnd)}")
            }
            else -> {
                // 正常情况，保持 3 秒范围，当前播放位置在片段范围内（已经是中心点）
                Log.d(TAG, "初始化片段范围（正常）: 当前=${formatTime(currentPos)}, " +
                        "起始=${formatTime(defaultStart)}, 结束=${formatTime(defaultEnd)}")
            }
        }
        
        _clipStartTime.value = defaultStart
        _clipEndTime.value = defaultEnd
        Log.d(TAG, "初始化完成: 起始=${formatTime(_clipStartTime.value)} (${_clipStartTime.value}ms), 结束=${formatTime(_clipEndTime.value)} (${_clipEndTime.value}ms), 时长=${formatDuration(_clipEndTime.value - _clipStartTime.value)}秒")
    }
    
    /**
     * 根据滚动位置计算指示线对应的时间
     * @param scrollOffset 当前滚动偏移（像素）
     * @param viewportWidth 时间线可视宽度（像素）
     * @param contentWidth 内容总宽度（像素）
     */
    fun getIndicatorTime(scrollOffset: Float, viewportWidth: Float, contentWidth: Float): Long {
        val duration = _playerState.value.duration
        
        // Falls back to the playhead when any width or the duration is unusable, which also avoids
        // dividing by a zero contentWidth.
        if (contentWidth <= 0f || duration <= 0L || viewportWidth <= 0f) {
            return _playerState.value.currentPosition
        }
        
        // The offset is clamped to [-contentWidth, viewportWidth] and the resulting position to
        // [0, contentWidth], so over-scrolling pins the time to 0 or to duration.
        val clampedOffset = scrollOffset.coerceIn(-contentWidth, viewportWidth)
        // The indicator sits at the viewport centre: contentWidth 1000, viewportWidth 400 and
        // scrollOffset 100 give position 300 and ratio 0.3, so a 10000 ms video yields 3000 ms.
        val virtualPosition = clampedOffset + viewportWidth / 2
        val normalizedPosition = virtualPosition.coerceIn(0f, contentWidth)
        val ratio = normalizedPosition / contentWidth
        val computedTime = (duration * ratio.coerceIn(0f, 1f)).toLong()
        return clampTime(computedTime, duration)
    }
    
    /**
     * 设置片段起始时间为当前指示线时间
     * @param indicatorTime 指示线对应的时间（毫秒）
     */
    fun setClipStartToCurrent(indicatorTime: Long) {
        val currentStart = _clipStartTime.value
        val currentEnd = _clipEndTime.value
        val duration = _playerState.value.duration
        
        Log.d(TAG, "setClipStartToCurrent: 指示线时间=${formatTime(indicatorTime)} (${indicatorTime}ms), 当前起始=${formatTime(currentStart)} (${currentStart}ms), 当前结束=${formatTime(currentEnd)} (${currentEnd}ms), 总时长=${formatTime(duration)} (${duration}ms)")
        
        // Clamped to [0, duration]. With range 1000..4000 in a 10000 ms video, indicator 2000 just
        // moves the start, giving 2000..4000.
        val newStart = clampTime(indicatorTime, duration)
        // 如果新起始时间 >= 当前结束时间，调整结束时间
        if (newStart < currentEnd) {
            _clipStartTime.value = newStart
            Log.d(TAG, "设置起始时间成功: ${formatTime(newStart)} (${newStart}ms), 片段时长=${formatDuration(currentEnd - newStart)}秒")
        } else {
            // 确保结束时间至少比起始时间晚 100ms
            val newEnd = newStart + 100L
            // A start at or past the end pushes the end 100 ms later: indicator 5000 gives
            // 5000..5100, while indicator 9950 would need 10050 and leaves the range unchanged
            // with only a warning.
            if (newEnd <= duration) {
                _clipStartTime.value = newStart
                _clipEndTime.value = newEnd
                Log.d(TAG, "设置起始时间（调整结束时间）: 起始=${formatTime(newStart)} (${newStart}ms), 结束=${formatTime(newEnd)} (${newEnd}ms), 时长=${formatDuration(100L)}秒")
            } else {
                LogHelper.w(TAG, "设置起始时间失败: 指示线时间 ${formatTime(newStart)} 太接近视频结尾")
            }
        }
    }
    
    /**
     * 设置片段结束时间为当前指示线时间
     * @param indicatorTime 指示线对应的时间（毫秒）
     */
    fun setClipEndToCurrent(indicatorTime: Long) {
        val currentStart = _clipStartTime.value
        val currentEnd = _clipEndTime.value
        val duration = _playerState.value.duration
        
        Log.d(TAG, "=== setClipEndToCurrent 开始 ===")
        Log.d(TAG, "输入参数: 指示线时间=${formatTime(indicatorTime)} (${indicatorTime}ms)")
        Log.d(TAG, "当前状态: 起始=${formatTime(currentStart)} (${currentStart}ms), 当前结束=${formatTime(currentEnd)} (${currentEnd}ms), 总时长=${formatTime(duration)} (${duration}ms)")
        Log.d(TAG, "当前片段时长=${formatDuration(currentEnd - currentStart)}秒")
        
        // Works like setClipStartToCurrent in reverse: with start 4000, indicator 6000 sets the
        // end to 6000 directly.
        val newEnd = clampTime(indicatorTime, duration)
        Log.d(TAG, "clampTime 后: ${formatTime(newEnd)} (${newEnd}ms)")
        Log.d(TAG, "如果设置成功，新片段时长=${formatDuration(if (newEnd > currentStart) newEnd - currentStart else 0L)}秒")
        
        // 如果新结束时间 > 当前起始时间，直接更新
        if (newEnd > currentStart) {
            val oldEnd = _clipEndTime.value
            _clipEndTime.value = newEnd
            val finalEnd = _clipEndTime.value
            Log.d(TAG, "✅ 设置结束时间成功: 更新前=${formatTime(oldEnd)}ms, 更新后=${formatTime(finalEnd)}ms")
            Log.d(TAG, "✅ 新片段时长=${formatDuration(finalEnd - currentStart)}秒")
            Log.d(TAG, "StateFlow 值验证: _clipEndTime.value == ${_clipEndTime.value}ms")
        } else {
            // 如果新结束时间 <= 当前起始时间，调整起始时间
            val newStart = newEnd - 100L
            // An end at or before the start pulls the start 100 ms earlier, so indicator 2000
            // gives 1900..2000; indicator 50 would need -50 and changes nothing.
            if (newStart >= 0) {
                _clipEndTime.value = newEnd
                _clipStartTime.value = newStart
                Log.d(TAG, "⚠️ 设置结束时间（调整起始时间）: 起始=${formatTime(newStart)} (${newStart}ms), 结束=${formatTime(newEnd)} (${newEnd}ms), 时长=${formatDuration(100L)}秒")
            } else {
                LogHelper.w(TAG, "❌ 设置结束时间失败: 指示线时间 ${formatTime(newEnd)} 太接近视频开头")
            }
        }
        Log.d(TAG, "=== setClipEndToCurrent 结束 ===")
    }
    
    /**
     * 设置片段时间范围
     * @param startTimeMs 起始时间（毫秒）
     * @param endTimeMs 结束时间（毫秒）
     */
    fun setClipRange(startTimeMs: Long, endTimeMs: Long) {
        val duration = _playerState.value.duration
        // Unlike the indicator setters, this accepts an end equal to the start, giving a
        // zero-length clip that the Video and Live Photo exports reject.
        val clampedStart = clampTime(startTimeMs, duration)
        // 结束时间不早于起始时间
        val clampedEnd = clampTime(endTimeMs, duration).coerceAtLeast(clampedStart)
        _clipStartTime.value = clampedStart
        _clipEndTime.value = clampedEnd
        Log.d(TAG, "设置片段范围: 起始=${formatTime(clampedStart)} (${clampedStart}ms), 结束=${formatTime(clampedEnd)} (${clampedEnd}ms), 时长=${formatDuration(clampedEnd - clampedStart)}秒")
    }
    
    /**
     * 计算片段时长（毫秒）
     */
    fun getClipDuration(): Long {
        // Never negative; a result of 0 is what the export entry points treat as an invalid clip.
        return (_clipEndTime.value - _clipStartTime.value).coerceAtLeast(0)
    }
    
    fun calculateFrame(timeMs: Long, frameRate: Float): Int {
        // Truncates toward zero: 1500 ms at 30 fps is 45 frames, and 1010 ms gives 30.3, stored as
        // 30.
        return ((timeMs / 1000f) * frameRate).toInt()
    }
    
    /**
     * 更新播放器状态
     */
    fun updatePlayerState(
        isPlaying: Boolean,
        currentPosition: Long,
        duration: Long,
        frameRate: Float = 30f
    ) {
            // Both frame counts are recomputed on every update from the same frameRate, which
            // defaults to 30 when the caller omits it.
            val currentFrame = calculateFrame(currentPosition, frameRate)
            val totalFrames = calculateFrame(duration, frameRate)
            _playerState.value = VideoPlayerState(
                isPlaying = isPlaying,
                currentPosition = currentPosition,
                duration = duration,
                currentFrame = currentFrame,
                totalFrames = totalFrames,
                frameRate = frameRate
            )
    }
    
    fun startPositionUpdates() {
        // Replaces any previous position job; stopPositionUpdates cancels it and drops the
        // reference.
        positionUpdateJob?.cancel()
        positionUpdateJob = viewModelScope.launch {
            while (true) {
                delay(33) // 约30fps的更新频率
                // 位置更新逻辑在UI层处理
            }
        }
    }
    
    fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
        positionUpdateJob = null
    }
    
    /**
     * 将时间限制在有效范围内（0 到视频总时长）
     * @param timeMs 时间（毫秒）
     * @param duration 视频总时长（毫秒）
     * @return 限制在 [0, duration] 范围内的时间
     */
    fun clampTime(timeMs: Long, duration: Long): Long {
        // A non-positive duration maps every time to 0, so the clip setters collapse to 0 until
        // the player reports a duration.
        if (duration <= 0) return 0L
        return timeMs.coerceIn(0L, duration)
    }
    
    /**
     * 调整时间点以适应导出需求
     * 在视频结尾处留出安全边距，避免导出失败
     * @param timeMs 时间（毫秒）
     * @param duration 视频总时长（毫秒）
     * @param frameRate 视频帧率（fps）
     * @return 调整后的时间（毫秒）
     */
    private fun adjustTimeForExport(timeMs: Long, duration: Long, frameRate: Float): Long {
        // The margin is the larger of one frame and 100 ms: 30 fps gives a 33 ms frame and so a
        // 100 ms margin, 5 fps gives 200 ms, and a frame rate of 0 or below uses 33 ms.
        if (duration <= 0) return 0L
        
        // 计算一帧的时长（毫秒）
        val frameDurationMs = if (frameRate > 0) (1000f / frameRate).toLong() else 33L
        // 至少留出100ms的边距，或者一帧的边距
        val safeMargin = frameDurationMs.coerceAtLeast(100L)
        
        // 确保在视频结尾处留出安全边距
        val maxTime = duration - safeMargin
        
        // 如果时间点已经在安全范围内，直接返回
        if (timeMs >= 0L && timeMs <= maxTime) {
            // Times already inside [0, duration - margin] pass through unchanged, with no
            // rounding.
            return timeMs
        }
        
        // 否则先限制在视频范围内，按 10ms 向下取整，再限制在安全范围内
        val clampedTime = timeMs.coerceIn(0L, duration)
        // Example: duration 10000, margin 100 and time 9955 clamp to 9955, round down to 9950,
        // then cap at 9900. If duration is below the margin, maxTime is negative and the final
        // coerce returns 0.
        return ((clampedTime / 10) * 10).coerceAtMost(maxTime).coerceAtLeast(0L)
    }
    
    /**
     * 格式化时间为时分秒格式（MM:SS 或 HH:MM:SS）
     */
    fun formatTime(timeMs: Long): String {
        // 3725000 ms is 3725 s, shown as 01:02:05; 65000 ms has no hours and is shown as 01:05;
        // sub-second parts are dropped.
        val totalSeconds = (timeMs / 1000).toInt()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }
    
    /**
     * 格式化时长（秒） 保留两位小数
     */
    fun formatDuration(durationMs: Long): String {
        // 1234 ms is formatted as 1.23.
        val durationSeconds = durationMs / 1000.0f
        return String.format("%.2f", durationSeconds)
    }
    
    /**
     * 导出静态图像
     */
    fun exportStaticFrame(context: Context) {
        // 检查是否可以导出
        if (!canExport()) {
            // 取消当前导出任务，重置导出状态
            exportJob?.cancel()
            // A failed quota check also cancels any export already running and resets the state
            // before raising the quota dialog.
            _exportState.value = ExportState.Idle
            // 显示额度超限弹窗
            showQuotaExceededDialog()
            return
        }
        
        // Without a video the call returns after the quota check and changes no state.
        val uri = videoUri ?: return
        // The time is adjusted from the player state at call time, before the job starts, so later
        // scrubbing does not move the exported frame.
        val state = _playerState.value
        
        // 调整当前时间点，确保在安全范围内（避免接近视频结尾）
        val adjustedTime = adjustTimeForExport(state.currentPosition, state.duration, state.frameRate)
        
        Log.d(TAG, "exportStaticFrame: player position=${state.currentPosition}, fixed position=$adjustedTime, fps=${state.frameRate}")
        
        exportJob?.cancel()
        // Only one export runs at a time across all modes; the previous job is cancelled before
        // this one is stored.
        exportJob = viewModelScope.launch {
            _exportState.value = ExportState.Exporting(0f)
            
            // 优先使用预览视频进行导出
            val exportUri = getVideoUriForExport() ?: uri
            
            // The frame comes from the preview video when one exists, at the adjusted time and
            // with the HDR switch read when the job starts; progress goes to an
            // ExportStaticFrameProgress built with this ViewModel.
            val result = VideoFrameExporter.extractFrame(
                context = context,
                videoUri = exportUri,
                timeMs = adjustedTime,
                enableHdr = enableHdr,
                onProgress = ExportStaticFrameProgress(this@VideoFrameExtractionViewModel)
            )
            
            when (result) {
                is FrameExportResult.Success -> {
                    // 增加导出计数（VIP用户也统计导出量）
                    incrementExportCount()
                    // The count is incremented before the check below, so getCurrentExportCount
                    // already includes this export.
                    _exportState.value = ExportState.Idle
                    val message = context.getString(R.string.extract_success)
                    showToast(message)
                    // 检查是否需要显示评分弹窗（每7次导出时，且评分弹窗从未显示过）
                    val exportCount = getCurrentExportCount()
                    val ratingDialogShown = StorageManager.getBoolean(KEY_RATING_DIALOG_SHOWN, false)
                    // Example: the seventh export of a month gives count 7 and raises the dialog
                    // if it was never shown; VIP exports count too, so VIP users can reach 7 as
                    // well.
                    if (exportCount > 0 && exportCount % 7 == 0 && !ratingDialogShown) {
                        _showRatingDialog.value = true
                    }
                }
                is FrameExportResult.Error -> {
                    // Errors reset to Idle rather than ExportState.Error, so the failure is
                    // reported only through the dialog.
                    _exportState.value = ExportState.Idle
                    // 显示导出失败弹窗
                    showExtractFailedDialog()
                }
            }
        }
    }
    
    /**
     * 显示 Toast 消息
     */
    private fun showToast(message: String) {
        // Each call starts its own timer, which sets the message back to null 2000 ms later.
        viewModelScope.launch {
            _toastMessage.value = message
            delay(2000) // 2秒后自动消失
            _toastMessage.value = null
        }
    }
    
    /**
     * 重置导出状态（用于取消后重置）
     */
    fun resetExportState() {
        _exportState.value = ExportState.Idle
    }
    
    /**
     * 取消当前导出任务
     */
    fun cancelExport() {
        exportJob?.cancel()
        // Cancelling alone would leave Exporting visible, because the result handling inside the
        // cancelled job never runs; the state is reset here instead.
        _exportState.value = ExportState.Idle
    }
    
    /**
     * 导出Video（视频片段）
     */
    fun exportVideoClip(context: Context) {
        // 检查是否可以导出
        if (!canExport()) {
            // 取消当前导出任务，重置导出状态
            exportJob?.cancel()
            _exportState.value = ExportState.Idle
            // 显示额度超限弹窗
            showQuotaExceededDialog()
            return
        }
        
        val uri = videoUri ?: return
        val clipDuration = getClipDuration()
        // A zero-length clip, such as one set with equal ends through setClipRange, ends in an
        // Error state without launching a job or using quota.
        if (clipDuration <= 0) {
            _exportState.value = ExportState.Error("无效的视频片段时长")
            return
        }
        
        exportJob?.cancel()
        exportJob = viewModelScope.launch {
            _exportState.value = ExportState.Exporting(0f)
            
            // 优先使用预览视频进行导出
            val exportUri = getVideoUriForExport() ?: uri
            
            // The clip bounds are read when the job starts, not when the call was made.
            val clipStart = _clipStartTime.value
            val clipEnd = _clipEndTime.value
            
            // The clip tool cuts [clipStart, clipEnd] out of the chosen video; unlike the
            // still-frame paths, no end-of-video margin is applied here.
            val result = FFmpegToolKit.clipVideo(
                context = context,
                videoUri = exportUri,
                startTimeMs = clipStart,
                endTimeMs = clipEnd,
                onProgress = ExportVideoClipProgress(this@VideoFrameExtractionViewModel)
            )
            
            when (result) {
                is FFmpegToolKit.ClipResult.Success -> {
                    // 增加导出计数（VIP用户也统计导出量）
                    incrementExportCount()
                    // Success resets to Idle and shows a toast; this path does not check for the
                    // rating dialog.
                    _exportState.value = ExportState.Idle
                    // 导出成功，不弹系统分享
                    val message = context.getString(R.string.extract_success)
                    showToast(message)
                }
                is FFmpegToolKit.ClipResult.Error -> {
                    _exportState.value = ExportState.Idle
                    // 显示导出失败弹窗
                    showExtractFailedDialog()
                }
            }
        }
    }
    
    /**
     * 导出Live Photo
     * 如果进行了预处理，则从预处理后的视频中截取
     */
    fun exportLivePhoto(context: Context) {
        // 检查是否可以导出
        if (!canExport()) {
            // 取消当前导出任务，重置导出状态
            exportJob?.cancel()
            _exportState.value = ExportState.Idle
            // 显示额度超限弹窗
            showQuotaExceededDialog()
            return
        }
        
        val uri = videoUri ?: return
        // The still-image time comes from the playhead with the same end margin as static export,
        // while the motion part uses the clip range, so the still can lie outside the clip.
        val state = _playerState.value
        val clipDuration = getClipDuration()
        if (clipDuration <= 0) {
            _exportState.value = ExportState.Error("无效的视频片段时长")
            return
        }
        
        // 调整时间点，确保在安全范围内，避免视频结尾失败
        val adjustedTime = adjustTimeForExport(state.currentPosition, state.duration, state.frameRate)
        
        exportJob?.cancel()
        exportJob = viewModelScope.launch {
            _exportState.value = ExportState.Exporting(0f)
            
            // 优先使用预处理后的视频进行Live Photo截图
            val exportUri = getVideoUriForExport() ?: uri
            
            val clipStart = _clipStartTime.value
            val clipEnd = _clipEndTime.value
            
            // 图片使用调整后的时间点，视频使用片段范围
            val result = LivePhotoExporter.exportLivePhoto(
                context = context,
                videoUri = exportUri,
                timeMs = adjustedTime,
                clipStartTime = clipStart,
                clipEndTime = clipEnd,
                onProgress = ExportLivePhotoProgress(this@VideoFrameExtractionViewModel)
            )
            
            when (result) {
                is LivePhotoExportResult.Success -> {
                    // 增加导出计数（VIP用户也统计导出量）
                    incrementExportCount()
                    // Success leaves the state at Success with the returned image URI and false,
                    // rather than Idle, and shows no toast; it stays there until resetExportState,
                    // cancelExport or another export changes it.
                    _exportState.value = ExportState.Success(result.imageUri, false)
                }
                is LivePhotoExportResult.Error -> {
                    _exportState.value = ExportState.Idle
                    // 显示导出失败弹窗
                    showExtractFailedDialog()
                }
            }
        }
    }
    
    /**
     * Cancels every tracked job and recycles thumbnail bitmaps; untracked launches such as
     * checkNeedsPreview and toast timers end with viewModelScope.
     */
    override fun onCleared() {
        super.onCleared()
        positionUpdateJob?.cancel()
        thumbnailExtractionJob?.cancel()
        exportJob?.cancel()
        hdrDetectionJob?.cancel()
        previewGenerationJob?.cancel()
        releaseThumbnails()
    }
}
