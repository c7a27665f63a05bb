/*
 * Holds the fill-light screen's UI state as Compose snapshot state, so any composable that reads a
 * property recomposes when it changes. The explicit setXxx functions perform the same assignments
 * in function form. It also remembers the window brightness on entry: initializeBrightness records
 * it and picks the starting fill brightness, and getOriginalBrightnessForRestore hands it back.
 */
package com.example.remote_camera.viewmodel

import android.net.Uri
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import com.example.remote_camera.util.CameraManager

/**
 * 补光灯页面状态。每个值都是可观察的属性；回调里按 setXxx(...) 调用的写法是同一属性的函数形式
 * （与属性自动生成的 JVM setter 同名，所以函数换了 JVM 名）。
 */
class FillLightViewModel : ViewModel() {
    data class ColorItem(val color: Color, val name: String)

    var isTimerRunning by mutableStateOf(false)
    var remainingSeconds by mutableIntStateOf(0)
    var lastPhotoUri by mutableStateOf<Uri?>(null)
    var isFrontCamera by mutableStateOf(true)
    var colorItems by mutableStateOf(emptyList<ColorItem>())
    var bgColor by mutableStateOf(Color.White)
    var brightness by mutableFloatStateOf(1f)
    var flashMode by mutableIntStateOf(CameraManager.FLASH_MODE_OFF)
    var minExposureIndex by mutableIntStateOf(0)
    var maxExposureIndex by mutableIntStateOf(0)
    var currentExposureIndex by mutableIntStateOf(0)
    var exposureStep by mutableFloatStateOf(0f)
    var isExposureSupported by mutableStateOf(false)
    var isPreviewVisible by mutableStateOf(true)
    var isGridVisible by mutableStateOf(false)
    var isTimerEnabled by mutableStateOf(false)
    var timerSeconds by mutableIntStateOf(3)

    // 进入页面前窗口的亮度（负值表示跟随系统）
    private var originalBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

    /**
     * Each Kotlin var already produces a JVM setter such as setMinExposureIndex(int), so these
     * functions would clash with them without a different JVM name.
     */
    @JvmName("updateMinExposureIndex") fun setMinExposureIndex(index: Int) { minExposureIndex = index }
    @JvmName("updateMaxExposureIndex") fun setMaxExposureIndex(index: Int) { maxExposureIndex = index }
    @JvmName("updateCurrentExposureIndex") fun setCurrentExposureIndex(index: Int) { currentExposureIndex = index }
    @JvmName("updateExposureStep") fun setExposureStep(step: Float) { exposureStep = step }
    @JvmName("updateExposureSupported") fun setExposureSupported(supported: Boolean) { isExposureSupported = supported }
    @JvmName("updateLastPhotoUri") fun setLastPhotoUri(uri: Uri) { lastPhotoUri = uri }
    @JvmName("updateTimerRunning") fun setTimerRunning(running: Boolean) { isTimerRunning = running }

    /** 记下窗口原亮度；跟随系统时补光从最亮开始 */
    fun initializeBrightness(windowBrightness: Float) {
        originalBrightness = windowBrightness
        // A negative window value means the window follows the system (BRIGHTNESS_OVERRIDE_NONE is
        // -1). So -1 starts the fill light at 1f, while 0.4 stays 0.4.
        brightness = if (windowBrightness >= 0f) windowBrightness else 1f
    }

    /**
     * Returns what initializeBrightness recorded, or BRIGHTNESS_OVERRIDE_NONE if it was never
     * called.
     */
    fun getOriginalBrightnessForRestore(): Float = originalBrightness
}
