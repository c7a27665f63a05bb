/*
 * Builds a fill-light selfie screen. The whole background is painted in the view model's chosen
 * color, with a draggable camera preview near the top, a draggable shutter button below it and a
 * control sheet at the bottom. A remembered CameraManager owns the camera: it is initialized once
 * camera permission is granted, pushes its exposure range into the view model, and is released
 * when the screen leaves composition. View-model changes to flash mode, exposure index and
 * brightness reach the camera or the activity window through keyed effects. A tap either captures
 * at once or starts a one-second countdown driven by isTimerRunning and remainingSeconds, and the
 * photo callbacks get the same isCapturing state object that the button reads.
 */
package com.example.remote_camera.ui.filllight

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.remote_camera.R
import com.example.remote_camera.ui.components.PermissionExplanation
import com.example.remote_camera.ui.filllight.components.CameraPreview
import com.example.remote_camera.ui.filllight.components.GridOverlay
import com.example.remote_camera.ui.filllight.components.LightingControlSheet
import com.example.remote_camera.ui.filllight.components.PreviewImageView
import com.example.remote_camera.util.CameraManager
import com.example.remote_camera.util.PermissionManager
import com.example.remote_camera.viewmodel.FillLightViewModel
import kotlinx.coroutines.delay

/**
 * The ViewModel key is built from the clock inside remember, so it stays fixed across
 * recompositions. Each new entry into composition gets a different key, and so a different
 * ViewModel instance.
 */
@Composable
fun FillLightScreen(
    onBackClick: () -> Unit,
    viewModel: FillLightViewModel = viewModel(key = remember { "FillLight_${System.currentTimeMillis()}" })
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    
    // Permission is read only when this state is first created. After that it changes only through
    // the launcher result below.
    var hasCameraPermission by remember {
        mutableStateOf(
            PermissionManager.hasPermission(context, Manifest.permission.CAMERA)
        )
    }
    
    var showPermissionExplanation by remember { mutableStateOf(false) }
    
    // Created once per composition entry, so the context and lifecycle owner captured here are the
    // ones from the first composition.
    val cameraManager = remember {
        CameraManager(
            context = context,
            lifecycleOwner = lifecycleOwner,
            mainExecutor = ContextCompat.getMainExecutor(context)
        ).apply {
            setOnExposureStateChanged { minIndex, maxIndex, currentIndex, step ->
                viewModel.setMinExposureIndex(minIndex)
                viewModel.setMaxExposureIndex(maxIndex)
                viewModel.setCurrentExposureIndex(currentIndex)
                viewModel.setExposureStep(step)
                // Treats a 0..0 index range as no exposure control. For example, min -12 and max
                // 12 mark exposure as supported, while min 0 and max 0 do not.
                viewModel.setExposureSupported(minIndex != 0 || maxIndex != 0)
            }
        }
    }
    
    var isCameraInitialized by remember { mutableStateOf(false) }
    
    // 拍照状态
    val isCapturingState = remember { mutableStateOf(false) }
    // The State object itself is kept so the photo callbacks can hold the very flag that this
    // delegate reads and writes.
    var isCapturing by isCapturingState
    
    // 屏幕尺寸 - 用于计算拍照按钮位置
    val configuration = LocalConfiguration.current
    // screenWidthDp and screenHeightDp come from the current configuration. The drag handlers
    // convert them to pixels with this density.
    val density = LocalDensity.current
    val screenHeight = configuration.screenHeightDp.dp
    val screenWidth = configuration.screenWidthDp.dp
    
    // 拖动偏移量 - 用于存储组件位置
    var cameraPreviewOffset by remember { mutableStateOf(Offset.Zero) }
    
    // 组件尺寸记录
    var cameraPreviewSize by remember { mutableStateOf(IntSize.Zero) }
    
    // 拍照按钮偏移量
    var shutterButtonOffset by remember { mutableStateOf(Offset.Zero) }
    
    // Fixed gap above the preview. It is also the lowest offset the preview drag allows upward.
    val topAreaHeight = 100.dp
    val sectionSpacing = 40.dp     // 区域间间距

    // Half the screen width. On a 360dp screen the preview is 180dp wide.
    val previewWidth = screenWidth / 2
    val shutterButtonSize = 64.dp

    // 预览区域底部位置计算
    val previewTop = remember(cameraPreviewSize, density) {
        // Despite the name, this holds the preview's measured height, converted from pixels to dp.
        // Until the first layout reports a size, it falls back to width times 4/3, which matches
        // the 3:4 aspect ratio (180dp wide gives 240dp).
        if (cameraPreviewSize.height > 0) {
            with(density) { cameraPreviewSize.height.toDp() }
        } else {
            previewWidth * (4f / 3f)
        }
    }

    // The shutter's top padding: the top gap, then the preview height, then the spacing. With a
    // 240dp preview this is 100 + 240 + 40 = 380dp, which places the button just under the
    // preview.
    val controlStart = remember(previewTop) { topAreaHeight + previewTop + sectionSpacing }
    
    // 权限请求
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { isGranted ->
        hasCameraPermission = isGranted
        // The explanation banner closes whether or not the user granted access.
        showPermissionExplanation = false
    }
    
    // 在组件首次显示时检查权限
    LaunchedEffect(key1 = Unit) {
        // Runs once per entry. The explanation banner is raised together with the system dialog so
        // both show while the user decides.
        if (!hasCameraPermission) {
            showPermissionExplanation = true
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    
    // 初始化相机
    LaunchedEffect(hasCameraPermission) {
        // Keyed on the permission flag, so a grant that arrives later restarts this effect. The
        // flag takes the callback's success value, so a failed start leaves the preview showing
        // its initializing text.
        if (hasCameraPermission && !isCameraInitialized) {
            cameraManager.initialize { success -> isCameraInitialized = success }
        }
    }
    
    // 清理资源
    DisposableEffect(Unit) {
        onDispose {
            // Frees the camera when the screen leaves composition. The remembered manager
            // guarantees this is the same instance that was initialized.
            cameraManager.release()
        }
    }
    
    // 更新相机设置
    LaunchedEffect(viewModel.flashMode) { cameraManager.setFlashMode(viewModel.flashMode) }
    // Keyed only on the index. If support is reported after an index change, the camera is not
    // updated until the index changes again.
    LaunchedEffect(viewModel.currentExposureIndex) { 
        if (viewModel.isExposureSupported) cameraManager.setExposureCompensationIndex(viewModel.currentExposureIndex) 
    }
    
    // 定时器逻辑
    LaunchedEffect(viewModel.isTimerRunning) {
        // A change to isTimerRunning cancels the previous run of this effect and starts a new one.
        // Stopping the timer therefore also ends a pending delay.
        if (viewModel.isTimerRunning) {
            while (viewModel.remainingSeconds > 0 && viewModel.isTimerRunning) {
                // Each pass waits one second, then decrements. A timer of 3 shows 3, 2, 1 and
                // captures after about three seconds.
                delay(1000)
                // Re-checked after the delay because a shutter tap may have stopped the timer
                // while this coroutine was waiting.
                if (!viewModel.isTimerRunning) break
                viewModel.remainingSeconds--
            }
            // Capture happens only if the loop ran out rather than being stopped. Once the count
            // reaches 0, the countdown overlay stops drawing.
            if (viewModel.isTimerRunning) {
                isCapturing = true
            cameraManager.takePhoto(PhotoSavedWithTimerCallback(viewModel, isCapturingState),
                    PhotoErrorWithTimerCallback(viewModel, isCapturingState))
            }
        }
    }
    
    // 初始化颜色列表
    LaunchedEffect(Unit) {
        // The front camera is forced on every entry, whatever the view model held before.
        viewModel.isFrontCamera = true
        viewModel.colorItems = listOf(
            FillLightViewModel.ColorItem(Color(0xFF8A2BE1), context.getString(R.string.color_skin_smooth)),
            FillLightViewModel.ColorItem(Color(0xFFA4F1F8), context.getString(R.string.color_cool_white)),
            FillLightViewModel.ColorItem(Color(0xFFFDB6C0), context.getString(R.string.color_girl_pink)),
            FillLightViewModel.ColorItem(Color(0xFFFEFFFE), context.getString(R.string.color_all_match)),
            FillLightViewModel.ColorItem(Color(0xFFFCEB53), context.getString(R.string.color_chick_yellow)),
            FillLightViewModel.ColorItem(Color(0xFF4D85F1), context.getString(R.string.color_fresh_blue)),
            FillLightViewModel.ColorItem(Color(0xFF6E15EF), context.getString(R.string.color_purple_web))
        )
        
        // 设置默认颜色
        if (viewModel.bgColor == Color.White) {
            // Replaced only when the color is exactly Color.White, so any other color already
            // chosen is kept.
            viewModel.bgColor = Color(0xFFFEFFFE) // 设置为奶白色
        }
    }
    
    // 初始化亮度
    LaunchedEffect(Unit) {
        // Only an Activity context exposes a window. With any other context, brightness is neither
        // read nor changed.
        val activity = context as? android.app.Activity
        activity?.let {
            val layoutParams = it.window.attributes
            // The window's current screenBrightness goes to the view model. In
            // WindowManager.LayoutParams a negative value means no override, so the system
            // brightness applies.
            viewModel.initializeBrightness(layoutParams.screenBrightness)
        }
    }
    
    // 应用亮度变化
    LaunchedEffect(viewModel.brightness) {
        val activity = context as? android.app.Activity
        activity?.let {
            // Changing the attributes object alone does not update the window. It has to be
            // written back through window.attributes for the new brightness to take effect.
            val layoutParams = it.window.attributes.apply {
                screenBrightness = viewModel.brightness
            }
            it.window.attributes = layoutParams
        }
    }
    
    // 组件销毁时恢复系统亮度
    DisposableEffect(Unit) { RestoreBrightnessEffect(context, viewModel) }

    // The background color is the fill light itself. Every element below is drawn on top of it.
    Box(modifier = Modifier.fillMaxSize().background(viewModel.bgColor)) {
        // 相机预览区域
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 与屏幕顶部留出空间
            Spacer(modifier = Modifier.height(topAreaHeight))
            
            // 相机预览区域动画
            AnimatedVisibility(
                visible = viewModel.isPreviewVisible,
                enter = fadeIn(animationSpec = tween(300)),
                exit = fadeOut(animationSpec = tween(300))
            ) {
                // Offset is applied before onGloballyPositioned, so the reported size is the 3:4
                // box's own size. The drag offset moves the box without changing the size that
                // previewTop uses.
                Box(
                modifier = Modifier
                        .width(previewWidth)
                    .aspectRatio(3f / 4f)
                    .offset { IntOffset(cameraPreviewOffset.x.toInt(), cameraPreviewOffset.y.toInt()) }
                    .onGloballyPositioned { cameraPreviewSize = it.size }
                        .pointerInput(Unit) {
                            // 拖动预览窗口，限制在屏幕范围内
                            val screenWidthPx = with(density) { screenWidth.toPx() }
                            // Keyed on Unit, so these pixel bounds are computed once when the
                            // gesture block starts, not on each recomposition.
                            val screenHeightPx = with(density) { screenHeight.toPx() }
                            // The clamp is on the offset from the laid-out position, within half
                            // the screen each way (upward only as far as the screen's top, where
                            // the preview stays in reach). At 1080px width, x stays within -540..540.
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                // Each drag event adds to the current offset held in state, so
                                // movement builds up across events until the clamp is reached.
                                cameraPreviewOffset = Offset(
                                    (cameraPreviewOffset.x + dragAmount.x).coerceIn(-screenWidthPx / 2, screenWidthPx / 2),
                                    (cameraPreviewOffset.y + dragAmount.y).coerceIn(-topAreaHeight.toPx(), screenHeightPx / 2)
                                )
                            }
                        }
                    .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black)
            ) {
                // Both conditions are needed: permission alone still shows the initializing
                // message until initialize reports success.
                if (hasCameraPermission && isCameraInitialized) {
                        Box(modifier = Modifier.fillMaxSize()) {
                    CameraPreview(
                        cameraManager = cameraManager,
                                isFrontCamera = viewModel.isFrontCamera,
                                modifier = Modifier.fillMaxSize()
                    )
                            // The grid is drawn above the camera image and inside the same
                            // rounded, clipped box.
                            if (viewModel.isGridVisible) GridOverlay(modifier = Modifier.fillMaxSize())
                            
                            // The number shows only while the countdown is above 0. It disappears
                            // the moment capture begins.
                            if (viewModel.isTimerRunning && viewModel.remainingSeconds > 0) {
                                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                        text = viewModel.remainingSeconds.toString(),
                                color = Color.White,
                                fontSize = 100.sp,
                                fontWeight = FontWeight.Bold,
                                style = TextStyle(shadow = Shadow(color = Color.Black, blurRadius = 20f))
                            )
                        }
                    }
                }
            } else {
                            // Chooses the message by cause. A missing permission takes priority
                            // over a camera that is still starting.
                            Text(
                                text = if (!hasCameraPermission) "需要相机权限" else "正在初始化相机...",
                        color = Color.White,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                }
            }
            
            // The weighted spacer takes up the rest of the column below the preview.
            Spacer(modifier = Modifier.weight(1f))
        }

        // 底部控制面板
        LightingControlSheet(
            viewModel = viewModel,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
        
        // 顶部返回按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 50.dp)
                .size(40.dp)
                .clip(CircleShape)
                .background(Color(0xFF808080).copy(alpha = 0.6f))
                .clickable(onClick = onBackClick),
            contentAlignment = Alignment.Center
        ) {
            // The content description comes from resources, while the texts elsewhere on this
            // screen are written inline.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(R.string.back),
                modifier = Modifier
                    .size(24.dp),
                tint = Color.White
            )
        }
        
        // 最新照片缩略图
        PreviewImageView(viewModel.lastPhotoUri, Modifier.align(Alignment.TopEnd).padding(top = 50.dp, end = 20.dp))

        // 拖动状态
        var isDragging by remember { mutableStateOf(false) }

        // 拍照按钮
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = controlStart)
                .offset { IntOffset(shutterButtonOffset.x.toInt(), shutterButtonOffset.y.toInt()) }
                .size(shutterButtonSize)
                .shadow(6.dp, CircleShape)
                .background(Color.White, CircleShape)
                .border(2.dp, Color(0xFFD1D1D6), CircleShape)
                .semantics { contentDescription = "拍照" }
                .pointerInput(Unit) {
                    // 拖动拍照按钮，限制在屏幕范围内
                    val screenWidthPx = with(density) { screenWidth.toPx() }
                    // Unlike the preview, the shutter may move up to half the screen in any
                    // direction from its laid-out spot.
                    val screenHeightPx = with(density) { screenHeight.toPx() }
                    // isDragging is true from drag start to drag end. The click below is disabled
                    // during that time, so releasing a drag does not fire the shutter.
                    detectDragGestures(
                        onDragStart = { isDragging = true },
                        onDragEnd = { isDragging = false },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            shutterButtonOffset = Offset(
                                (shutterButtonOffset.x + dragAmount.x).coerceIn(-screenWidthPx / 2, screenWidthPx / 2),
                                (shutterButtonOffset.y + dragAmount.y).coerceIn(-screenHeightPx / 2, screenHeightPx / 2)
                            )
                        }
                    )
                }
                .clickable(
                    enabled = isCameraInitialized && !isDragging && (!isCapturing || viewModel.isTimerRunning),
                    onClick = {
                        if (isCameraInitialized && !isDragging) {
                            // While a countdown runs, the button is still enabled despite
                            // isCapturing, and a tap cancels the countdown instead of capturing.
                            if (viewModel.isTimerRunning) {
                                viewModel.isTimerRunning = false
                            } else if (!isCapturing) {
                                // Timer mode copies timerSeconds into remainingSeconds before
                                // starting. That order matters because the countdown loop reads
                                // the count as soon as running becomes true.
                                if (viewModel.isTimerEnabled) {
                                    viewModel.remainingSeconds = viewModel.timerSeconds
                                    viewModel.isTimerRunning = true
                                } else {
                                    // The flag is set before takePhoto so that a second tap finds
                                    // capture in progress and does nothing.
                                    isCapturing = true
                                    cameraManager.takePhoto(PhotoSavedCallback(viewModel, isCapturingState), PhotoErrorCallback(isCapturingState))
                                }
                            }
                        }
                    }
                )
        ) {
            // The inner disc turns gray while isCapturing is true, as visible feedback that
            // capture is in progress.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(6.dp)
                    .background(if (isCapturing) Color(0xFFE5E5EA) else Color.White, CircleShape)
            )
        }
        
        // 权限说明提示
        AnimatedVisibility(
            visible = showPermissionExplanation && !hasCameraPermission,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 50.dp),
            enter = fadeIn(animationSpec = tween(300)), exit = fadeOut(animationSpec = tween(300))
        ) {
            // Shown only while the system request is pending and permission is still missing. The
            // launcher result hides it again.
            PermissionExplanation(title = "相机权限使用说明", reason = "用于拍摄补光自拍照片，照片只保存在您的相册中。")
        }
    }
}
