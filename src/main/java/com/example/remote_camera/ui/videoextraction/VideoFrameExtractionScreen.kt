/*
 * Runs the video frame-extraction screen. An ExoPlayer built here plays the chosen video, or the
 * preprocessed copy once the ViewModel publishes one. VideoFrameExtractionViewModel owns playback
 * state, thumbnails, clip bounds, export progress and dialog flags, and the screen collects them
 * as Compose state. Effects keyed on the video, its duration and the playing flag run HDR and
 * preview checks, thumbnail extraction and a 33 ms polling loop that feeds positions back.
 * Callbacks either drive the player directly or call ViewModel methods. The resulting state
 * chooses which overlays, dialogs and login sheet appear.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.remote_camera.R
import com.example.remote_camera.ui.mine.LoginOptionsContent
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.viewmodel.ExportState
import com.example.remote_camera.viewmodel.VideoFrameExtractionViewModel
import com.example.remote_camera.wxapi.WXEntryActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.example.remote_camera.ui.videoextraction.VideoFrameExtractionScreenParts as Parts

/**
 * 视频拆帧屏幕：预览播放、逐帧定位、时间轴、模式切换与导出
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoFrameExtractionScreen(
    videoUri: Uri?,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    onNavigateToMembership: () -> Unit = {},
    onNavigateToLogin: () -> Unit = {}
) {
    val context = LocalContext.current
    // ViewModel calls receive the application context, while toasts, receiver registration and
    // startActivity use the composition's context.
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so its state
    // survives recomposition and configuration changes.
    val viewModel: VideoFrameExtractionViewModel = viewModel()
    val playerState by viewModel.playerState.collectAsState()
    val thumbnails by viewModel.thumbnails.collectAsState()
    val isInitializing by viewModel.isInitializing.collectAsState()
    val exportState by viewModel.exportState.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()
    val showQuotaDialog by viewModel.showQuotaExceededDialog.collectAsState()
    val showRatingDialog by viewModel.showRatingDialog.collectAsState()
    val showExtractFailedDialog by viewModel.showExtractFailedDialog.collectAsState()
    val previewVideoUri by viewModel.previewVideoUri.collectAsState()
    val previewProgress by viewModel.previewGenerationProgress.collectAsState()
    val isGeneratingPreview by viewModel.isGeneratingPreview.collectAsState()
    val needsPreview by viewModel.needsPreview.collectAsState()
    val showPreprocessHint by viewModel.showPreprocessHint.collectAsState()
    val isPreprocessCompleted by viewModel.isPreprocessCompleted.collectAsState()
    val clipStartTime by viewModel.clipStartTime.collectAsState()
    val clipEndTime by viewModel.clipEndTime.collectAsState()
    // The VIP flag is passed to ExportSuccessDialog as isPro; it decides whether that dialog shows
    // a cancel button.
    val isVip by AuthManager.isVip().collectAsState()
    var showDropdown by remember { mutableStateOf(false) }
    // This is local timeline-indicator time in ms, starting at 0. Only onIndicatorTimeChanged
    // changes it, so it can differ from the player position.
    var indicatorTime by remember { mutableLongStateOf(0L) }
    // This stays a MutableState object, not a delegated var, so it can be handed to
    // handleWeChatLoginResult, which receives the state itself.
    val showLoginOptionsSheet = remember { mutableStateOf(false) }

    // remember builds one player for the composition's lifetime; the effect below releases it.
    val player = remember { ExoPlayer.Builder(context).build() }
    // On disposal the listener is removed before release, so PlayerStateListener is detached
    // before the player shuts down.
    DisposableEffect(player) {
        val listener = PlayerStateListener(player, viewModel)
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }

    // 打开视频：只在视频变化时设置（配置变化后保留已有状态），并检测 HDR 和预处理需求
    LaunchedEffect(videoUri) {
        // A null videoUri is still stored, but the HDR and preview checks are skipped.
        if (viewModel.videoUri != videoUri) {
            viewModel.videoUri = videoUri
            if (videoUri != null) {
                viewModel.detectHdr(appContext)
                viewModel.checkNeedsPreview(appContext)
            }
        }
    }

    // 播放预处理后的视频（若有），切换时保持当前位置
    val playbackUri = previewVideoUri ?: videoUri
    // Passing currentPosition as the start position means a switch to the preprocessed copy at 12
    // 500 ms resumes at 12 500 ms. prepare() then loads the new item.
    LaunchedEffect(playbackUri) {
        if (playbackUri != null) {
            player.setMediaItem(MediaItem.fromUri(playbackUri), player.currentPosition)
            player.prepare()
        }
    }

    // Extraction waits until the player reports a duration above 0, and runs again if the URI or
    // the duration changes.
    LaunchedEffect(videoUri, playerState.duration) {
        if (videoUri != null && playerState.duration > 0) {
            viewModel.extractThumbnails(appContext, playerState.duration)
        }
    }

    LaunchedEffect(needsPreview) {
        // The hint is requested each time needsPreview turns true, not while it stays false.
        if (needsPreview) viewModel.showPreprocessHint()
    }

    // 播放时轮询播放位置（ViewModel 的 startPositionUpdates 把这一步留给 UI）
    LaunchedEffect(playerState.isPlaying) {
        // Pausing restarts this effect with false; positions then stop being pushed, and the
        // ViewModel is told to stop.
        if (!playerState.isPlaying) {
            viewModel.stopPositionUpdates()
            return@LaunchedEffect
        }
        viewModel.startPositionUpdates()
        // This runs until isPlaying changes, which cancels the coroutine at delay. It pushes the
        // live position about 30 times a second, together with the current duration and frame
        // rate.
        while (true) {
            viewModel.updatePlayerState(player.isPlaying, player.currentPosition, playerState.duration, playerState.frameRate)
            delay(33)
        }
    }

    LaunchedEffect(toastMessage) {
        // Keyed on the message, so the same text set twice in a row shows only one toast; null
        // shows none.
        toastMessage?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    // 页内微信登录结果
    val weChatReceiver = remember {
        // Remembered so the same instance is registered and later handed to
        // WeChatReceiverDisposable. Any other action is ignored. A missing success extra counts as
        // false.
        object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent?.action != WXEntryActivity.ACTION_WECHAT_LOGIN_RESULT) return
                scope.launch {
                    handleWeChatLoginResult(
                        ctx,
                        intent.getBooleanExtra(WXEntryActivity.EXTRA_SUCCESS, false),
                        intent.getStringExtra(WXEntryActivity.EXTRA_CODE),
                        onNavigateToMembership,
                        intent.getStringExtra(WXEntryActivity.EXTRA_ERROR),
                        showLoginOptionsSheet
                    )
                }
            }
        }
    }
    DisposableEffect(Unit) {
        // Registered once, with key Unit. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        // The WeChatReceiverDisposable returned here is the effect's result, run when the screen
        // leaves composition.
        ContextCompat.registerReceiver(
            context, weChatReceiver, IntentFilter(WXEntryActivity.ACTION_WECHAT_LOGIN_RESULT),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        WeChatReceiverDisposable(context, weChatReceiver)
    }

    fun stepFrame(direction: Int) {
        player.pause()
        // The step is one frame in ms: 30 fps gives 1000 / 30 = 33.3, truncated to 33; 24 fps
        // gives 41. A rate of 0 or below falls back to 33.
        val frameMs = if (playerState.frameRate > 0) (1000f / playerState.frameRate).toLong() else 33L
        // The seek is clamped to [0, duration], so stepping back by 33 ms from 20 ms lands on 0.
        // Pausing first keeps the seek on a still frame.
        player.seekTo((player.currentPosition + direction * frameMs).coerceIn(0L, playerState.duration))
    }

    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Mode and HDR are read from plain ViewModel properties, not collected flows. The more
            // and help buttons get do-nothing actions.
            TopRow(
                onBackClick = onBackClick,
                onMoreClick = MoreClickNoOpAction,
                onHelpClick = HelpClickNoOpAction,
                selectedMode = viewModel.selectedMode,
                onModeSelected = viewModel::setMode,
                showDropdown = showDropdown,
                onDropdownToggle = { showDropdown = !showDropdown },
                enableHdr = viewModel.enableHdr,
                onHdrToggle = viewModel::toggleHdr,
                onPreprocessClick = { viewModel.generatePreviewVideo(appContext) },
                isPreprocessCompleted = isPreprocessCompleted,
                modifier = Modifier.fillMaxWidth()
            )
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // factory runs once. useController = false hides PlayerView's own controls, and
                // VideoControlRow, drawn after it, overlays the bottom edge.
                AndroidView(
                    factory = { PlayerView(it).apply { this.player = player; useController = false } },
                    modifier = Modifier.fillMaxSize()
                )
                VideoControlRow(
                    isPlaying = playerState.isPlaying,
                    onPreviousFrame = { stepFrame(-1) },
                    onPlayPause = {
                        if (player.isPlaying) {
                            player.pause()
                        } else {
                            // An ended player does not restart on play() alone, so it is rewound
                            // to 0 first.
                            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
                            player.play()
                        }
                    },
                    onNextFrame = { stepFrame(1) },
                    modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                )
            }
            // onPositionChanged seeks the player, while onIndicatorTimeChanged only moves the
            // local indicator. The clip from 3000 to 8000 ms gives formatDuration(5000).
            ControlArea(
                selectedMode = viewModel.selectedMode,
                currentTime = viewModel.formatTime(playerState.currentPosition),
                currentFrame = playerState.currentFrame,
                totalDuration = viewModel.formatTime(playerState.duration),
                totalFrames = playerState.totalFrames,
                duration = viewModel.formatDuration(playerState.duration),
                currentPosition = playerState.currentPosition,
                videoDuration = playerState.duration,
                frameRate = playerState.frameRate,
                thumbnails = thumbnails,
                clipStartTime = clipStartTime,
                clipEndTime = clipEndTime,
                clipDuration = viewModel.formatDuration(clipEndTime - clipStartTime),
                indicatorTime = indicatorTime,
                onPositionChanged = { player.seekTo(it) },
                onIndicatorTimeChanged = { indicatorTime = it },
                onSetClipStart = viewModel::setClipStartToCurrent,
                onSetClipEnd = viewModel::setClipEndToCurrent,
                onExportClick = {
                    // 先暂停，导出使用暂停时的位置
                    player.pause()
                    when (viewModel.selectedMode) {
                        // The when covers every ExtractionMode, so adding a mode requires a new
                        // branch here.
                        ExtractionMode.STATIC_IMAGE -> viewModel.exportStaticFrame(appContext)
                        ExtractionMode.LIVE_PHOTO -> viewModel.exportLivePhoto(appContext)
                        ExtractionMode.VIDEO -> viewModel.exportVideoClip(appContext)
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }

        // 预处理提示：点任意处关闭
        if (showPreprocessHint && viewModel.selectedMode == ExtractionMode.STATIC_IMAGE) {
            // Full-screen so a tap anywhere hides the hint. It appears only in STATIC_IMAGE mode;
            // switching mode hides it without clearing showPreprocessHint, so it returns on
            // switching back.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = PreprocessHintDismissHandler(viewModel::hidePreprocessHint))
                    }
            ) {
                Column(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 72.dp, end = 24.dp)
                        .width(240.dp)
                        .background(Color.White, RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    Text("点击「预」将视频预处理为全关键帧，拖动和逐帧定位更精准", color = Color.Black, fontSize = 13.sp)
                    // This is a separate action from the tap-to-hide handler on the surrounding
                    // Box.
                    TextButton(onClick = viewModel::setDontShowPreprocessHint, content = Parts.dontRemindButtonContent)
                }
            }
        }

        // Preprocessing takes precedence when both flags are true. The percentage truncates: 0.678
        // shows 67%.
        if (isGeneratingPreview) {
            LoadingOverlay(
                text = "正在预处理… ${(previewProgress * 100).toInt()}%",
                progress = previewProgress,
                onTap = LoadingOverlayWithProgressTapHandler,
                onDrag = LoadingOverlayWithProgressDragHandler
            )
        } else if (isInitializing) {
            // No progress value is given, so the spinner is indeterminate.
            LoadingOverlay(
                text = stringResource(R.string.processing_initializing),
                progress = null,
                onTap = LoadingOverlayTapHandler,
                onDrag = LoadingOverlayDragHandler
            )
        }
    }

    // Exporting shows progress with cancel wired to cancelExport. Success and Error both reset
    // through resetExportState. Idle shows nothing.
    when (val state = exportState) {
        is ExportState.Exporting -> ExportingDialog(state.progress, viewModel::cancelExport)
        is ExportState.Success -> ExportSuccessDialog(isVip, viewModel::resetExportState)
        is ExportState.Error -> ExportErrorDialog(state.message, viewModel::resetExportState)
        ExportState.Idle -> {}
    }
    // This flag is separate from exportState, so this dialog can appear together with an export
    // dialog.
    if (showExtractFailedDialog) {
        ExportErrorDialog("导出失败，请重试", viewModel::hideExtractFailedDialog)
    }

    // 额度超限：已登录去开通会员，未登录先登录
    if (showQuotaDialog) {
        // The confirm button hides this dialog first, then goes to membership if userId is set, or
        // opens the login sheet otherwise.
        AlertDialog(
            onDismissRequest = viewModel::hideQuotaExceededDialog,
            title = { Text("本月免费次数已用完") },
            text = { Text("非会员每月可免费导出 ${viewModel.getMonthlyFreeQuota()} 次，开通会员即可无限导出") },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.hideQuotaExceededDialog()
                        if (AuthManager.userId.value != null) onNavigateToMembership() else showLoginOptionsSheet.value = true
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
                    content = Parts.activateProButtonContent
                )
            },
            dismissButton = { TextButton(onClick = viewModel::hideQuotaExceededDialog, content = Parts.closeButtonContent) },
            containerColor = Color.White
        )
    }

    // "去评分" marks the dialog as shown and hides it; "以后再说" only hides it.
    if (showRatingDialog) {
        AlertDialog(
            onDismissRequest = viewModel::hideRatingDialog,
            title = { Text("喜欢这个应用吗？") },
            text = { Text("如果觉得好用，请给我们一个好评吧") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.markRatingDialogShown()
                    viewModel.hideRatingDialog()
                    try {
                        // If starting this activity throws, the exception is caught and nothing
                        // else happens; the dialog is already hidden.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}")))
                    } catch (e: Exception) {
                    }
                }) { Text("去评分") }
            },
            dismissButton = { TextButton(onClick = viewModel::hideRatingDialog) { Text("以后再说") } },
            containerColor = Color.White
        )
    }

    // The email option closes the sheet before navigating. The WeChat result arrives through the
    // receiver registered above.
    if (showLoginOptionsSheet.value) {
        ModalBottomSheet(
            onDismissRequest = { showLoginOptionsSheet.value = false },
            containerColor = Color(0xFFF2F2F7)
        ) {
            LoginOptionsContent(
                onWeChatLoginClick = WeChatLoginAction,
                onEmailLoginClick = {
                    showLoginOptionsSheet.value = false
                    onNavigateToLogin()
                },
                onWeChatNotInstalled = {
                    Toast.makeText(context, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.padding(bottom = 32.dp),
                titleFontSize = 20.sp,
                titleSpacing = 16.dp
            )
        }
    }
}

/**
 * 阻挡操作的加载遮罩；progress 为 null 时显示不确定进度
 */
@Composable
private fun LoadingOverlay(
    text: String,
    progress: Float?,
    onTap: (Offset) -> Unit,
    onDrag: (PointerInputChange, Offset) -> Unit
) {
    // Both detectors are keyed on Unit, so the onTap and onDrag passed in at first composition
    // stay in use while the overlay is shown. Because this box is full-screen, those detectors
    // receive the gestures.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(Unit) { detectTapGestures(onTap = onTap) }
            .pointerInput(Unit) { detectDragGestures(onDrag = onDrag) },
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A non-null progress gives a determinate ring; null gives a spinning one.
            if (progress != null) {
                CircularProgressIndicator(progress = { progress }, color = Color.White)
            } else {
                CircularProgressIndicator(color = Color.White)
            }
            Spacer(modifier = Modifier.height(16.dp))
            Text(text, color = Color.White)
        }
    }
}

/**
 * The preview only runs VideoFrameExtractionScreenParts.screenPreviewContent.
 */
@Preview
@Composable
private fun VideoFrameExtractionScreenPreview() = Parts.screenPreviewContent()
