/*
 * Drives a camera2 device for a TextureView preview, opening it on ON_START and closing it on
 * ON_STOP of the lifecycle owner. All camera callbacks run on a main-looper handler.
 * configureSession needs both an open device and a texture, and updateRepeatingRequest needs a
 * configured session, so flash and exposure settings made early are only stored until a session
 * exists. Photos are read from the preview texture and written to MediaStore through the main
 * executor.
 */
package com.example.remote_camera.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.IOException
import java.util.concurrent.Executor

/**
 * 补光灯相机：用 android.hardware.camera2 打开所选镜头，把预览送到 CameraPreview 的 TextureView，
 * 随生命周期开关相机（ON_START 打开、ON_STOP 关闭）。拍照取相机写入预览纹理的最新一帧（TextureView.getBitmap，
 * 按 configureSession 选定的缓冲尺寸），屏幕上叠在预览之上的内容（网格、倒计时、圆角）不在其中，存入系统相册（MediaStore）。
 */
class CameraManager(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val mainExecutor: Executor
) {
    companion object {
        private const val TAG = "CameraManager"
        const val FLASH_MODE_OFF = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_AUTO = 2
    }

    private val system = context.getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
    /**
     * Handler on the main looper, so camera and session callbacks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var onExposureStateChanged: ((Int, Int, Int, Float) -> Unit)? = null
    /**
     * Also serves as a released flag: release nulls it, and onOpened closes a camera that arrives
     * afterwards.
     */
    private var onInitialized: ((Boolean) -> Unit)? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var previewTexture: SurfaceTexture? = null
    private var previewSurface: Surface? = null
    private var previewSize: Size? = null
    private var isFront = true
    private var flashMode = FLASH_MODE_OFF
    /**
     * Exposure compensation index, clamped into the camera's range each time a camera opens.
     */
    private var exposureIndex = 0

    /** 显示相机画面的视图，拍照时取它纹理中的相机帧 */
    var previewView: TextureView? = null

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> openCamera()
            Lifecycle.Event.ON_STOP -> closeCamera()
            else -> {}
        }
    }

    fun setOnExposureStateChanged(listener: (minIndex: Int, maxIndex: Int, currentIndex: Int, step: Float) -> Unit) {
        onExposureStateChanged = listener
    }

    /** 在主线程调用；相机打开后回调 true，失败回调 false */
    fun initialize(onInitialized: (Boolean) -> Unit) {
        this.onInitialized = onInitialized
        // Removing first means repeated initialize calls leave a single observer; adding to an
        // owner that is already started delivers ON_START at once and opens the camera.
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    }

    fun release() {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        closeCamera()
        onInitialized = null
    }

    /** 切换前/后镜头；已打开时重新打开所选镜头 */
    fun switchCamera(front: Boolean) {
        if (front == isFront) return
        isFront = front
        // When the camera is closed only the choice is stored, and the next ON_START opens the new
        // lens.
        if (device != null) {
            closeCamera()
            openCamera()
        }
    }

    /** 预览画面可用（或销毁，传 null）时由 CameraPreview 调用 */
    fun setPreviewTexture(texture: SurfaceTexture?) {
        previewTexture = texture
        // Any old session targets the previous texture, so it is closed; with a null texture
        // configureSession returns early and no new session is made.
        session?.close()
        session = null
        configureSession()
    }

    fun setFlashMode(mode: Int) {
        flashMode = mode
        updateRepeatingRequest()
    }

    fun setExposureCompensationIndex(index: Int) {
        exposureIndex = index
        updateRepeatingRequest()
    }

    /**
     * Returns the first id whose LENS_FACING matches; null when no such lens exists, which
     * openCamera turns into a failure callback.
     */
    private fun lensCameraId(): String? = system.cameraIdList.firstOrNull {
        system.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
            if (isFront) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
    }

    private fun openCamera() {
        if (device != null) return
        try {
            val id = lensCameraId() ?: throw IOException("没有找到${if (isFront) "前置" else "后置"}摄像头")
            system.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // 打开途中页面已释放相机
                    if (onInitialized == null) return camera.close()
                    device = camera
                    // 每次绑定后报告曝光补偿范围（0..0 表示不支持）
                    val chars = system.getCameraCharacteristics(camera.id)
                    val range = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
                    val step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat() ?: 0f
                    val min = range?.lower ?: 0
                    val max = range?.upper ?: 0
                    // Example: a range of -12..12 with a stored index of 20 clamps it to 12; a
                    // camera without support gives 0..0 and forces 0.
                    exposureIndex = exposureIndex.coerceIn(min, max)
                    onExposureStateChanged?.invoke(min, max, exposureIndex, step)
                    configureSession()
                    onInitialized?.invoke(true)
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // Only clears device when it is this camera, so a late callback from an older
                    // device leaves a newer one in place.
                    if (device == camera) device = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    LogHelper.e(TAG, "相机错误: $error", null)
                    camera.close()
                    if (device == camera) device = null
                    onInitialized?.invoke(false)
                }
            }, handler)
        } catch (e: Exception) {
            LogHelper.e(TAG, "打开相机失败", e)
            onInitialized?.invoke(false)
        }
    }

    private fun closeCamera() {
        session?.close()
        session = null
        device?.close()
        device = null
        previewSurface?.release()
        previewSurface = null
    }

    private fun configureSession() {
        val camera = device ?: return
        val texture = previewTexture ?: return
        // A size is 4:3 when width*3 equals height*4, e.g. 1440x1080 (4320 = 4320); the widest
        // wins, and when none matches previewSize becomes null and the texture keeps its current
        // buffer size.
        val chars = system.getCameraCharacteristics(camera.id)
        // 预览框是 3:4，取相机支持的最大 4:3 预览尺寸
        chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(SurfaceTexture::class.java)
            ?.filter { it.width * 3 == it.height * 4 }
            ?.maxByOrNull { it.width }
            .also { previewSize = it }
            ?.let { texture.setDefaultBufferSize(it.width, it.height) }
        previewSurface?.release()
        val surface = Surface(texture).also { previewSurface = it }
        @Suppress("DEPRECATION")
        camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                // The device or texture changed while this session was being set up, so the stale
                // session is closed instead of kept.
                if (device != camera || previewTexture != texture) return s.close()
                session = s
                updateRepeatingRequest()
            }

            override fun onConfigureFailed(s: CameraCaptureSession) {
                // session stays null here, so later flash and exposure changes are not applied
                // until the next reconfiguration.
                LogHelper.e(TAG, "预览配置失败", null)
            }
        }, handler)
    }

    private fun updateRepeatingRequest() {
        // No session or surface yet: settings stay stored and are sent once onConfigured calls
        // back here.
        val s = session ?: return
        val target = previewSurface ?: return
        try {
            // Each call builds a full request from the current fields. FLASH_MODE_ON keeps the
            // torch lit, AUTO lets auto-exposure fire the flash, and OFF uses plain auto-exposure
            // with the flash off.
            val request = s.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(target)
                set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureIndex)
                set(CaptureRequest.CONTROL_AE_MODE, if (flashMode == FLASH_MODE_AUTO) CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH else CaptureRequest.CONTROL_AE_MODE_ON)
                set(CaptureRequest.FLASH_MODE, if (flashMode == FLASH_MODE_ON) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
            }.build()
            s.setRepeatingRequest(request, null, handler)
        } catch (e: Exception) {
            LogHelper.e(TAG, "更新预览参数失败", e)
        }
    }

    /** 取相机写入预览纹理的当前帧（未选定尺寸时按视图大小），以 JPEG 存入相册 */
    fun takePhoto(onSaved: (Uri) -> Unit, onError: (Exception) -> Unit) {
        val view = previewView
        val size = previewSize ?: view?.let { Size(it.width, it.height) }
        // Requires an open device and a positive size, taken from previewSize or else the view; a
        // missing view or bitmap also ends in the not-ready error, reported synchronously on the
        // calling thread.
        val bitmap = size?.takeIf { device != null && it.width > 0 && it.height > 0 }?.let { view?.getBitmap(it.width, it.height) }
            ?: return onError(IllegalStateException("相机未就绪"))
        // Saving runs through mainExecutor, and onSaved or onError is called from there.
        mainExecutor.execute {
            try {
                onSaved(saveToGallery(bitmap))
            } catch (e: Exception) {
                onError(e)
            }
        }
    }

    private fun saveToGallery(bitmap: Bitmap): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "FillLight_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("无法创建相册条目")
        resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            ?: throw IOException("无法写入照片")
        return uri
    }
}
