/*
 * Tests the fill-light screen, opened from the camera page of MainActivity, under Robolectric.
 * Before the activity starts, a RuleChain stores privacy consent and registers a back and a front
 * camera with different exposure ranges. A TextureView shadow lets tests supply the frame that
 * getBitmap returns. Tests cover the permission dialog, lens switching, window brightness and
 * background colour, and that the shutter and the timer each save one all-green JPEG to MediaStore
 * and show a thumbnail.
 */
package com.example.remote_camera.filllight

import android.Manifest
import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.provider.MediaStore
import android.util.Range
import android.util.Rational
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.MainActivity
import com.example.remote_camera.util.PermissionManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextureView

/** 补光灯：注册了前置（曝光 -4..4）和后置（-2..2）摄像头，从相机页的“补光灯”入口进入。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp", shadows = [FillLightScreenTest.CameraTextureLayer::class])
class FillLightScreenTest {
    /** 设备的纹理层（Robolectric 没有）：TextureView.getBitmap 把相机写入纹理的最新一帧缩放进所给位图 */
    @Implements(TextureView::class)
    class CameraTextureLayer : ShadowTextureView() {
        /**
         * Replaces TextureView.getBitmap(Bitmap): with no frame set, the bitmap comes back
         * unchanged; otherwise frame is scaled to fill it.
         */
        @Implementation
        protected fun getBitmap(bitmap: Bitmap): Bitmap = bitmap.also { b ->
            frame?.let { Canvas(b).drawBitmap(it, null, Rect(0, 0, b.width, b.height), null) }
        }

        companion object {
            /**
             * Static so tests can set it without reaching the shadow instance;
             * cameraWritesGreenFramesWithGridOn assigns it.
             */
            var frame: Bitmap? = null
        }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Permission tests set this false before openScreen, so the app must ask for the camera
     * itself.
     */
    private var grantAtStart = true
    /**
     * Not a rule on its own; it runs inside the chain so the setup happens before the activity
     * launches.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("has_agreed_privacy", true).commit()
            val cameras = shadowOf(app.getSystemService(CameraManager::class.java))
            // Id 0 faces back with range -2..2 and id 1 faces front with -4..4; tests tell the
            // lenses apart by these ranges.
            cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 2))
            cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 4))
        }
    }).around(rule)

    private fun characteristics(facing: Int, range: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also {
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(it)
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-range, range))
        // The step is 1/2, yet the slider range asserted later equals the raw compensation range,
        // e.g. -4f..4f.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
    }

    private fun openScreen() {
        if (grantAtStart) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.onNodeWithText("补光灯").performClick()
        rule.waitForIdle()
    }

    /** 如设备所为：预览 TextureView 得到纹理，相机往里写纯绿的画面；再打开网格 */
    private fun cameraWritesGreenFramesWithGridOn() {
        // Depth-first search for the first TextureView in the view tree, taken to be the preview.
        fun find(v: View): TextureView? = v as? TextureView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        rule.runOnUiThread {
            val view = find(rule.activity.window.decorView)!!
            val texture = SurfaceTexture(false)
            view.setSurfaceTexture(texture)
            // Robolectric attaches no surface, so the test supplies one and fires the listener as
            // a device would.
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, view.width, view.height)
        }
        CameraTextureLayer.frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        // The grid is turned on so the photo check can prove that grid lines stay out of the saved
        // image.
        rule.onNodeWithText("网格").performClick()
        rule.waitForIdle()
    }

    private fun exposureRange() = rule.onNodeWithTag("曝光").fetchSemanticsNode()
        .config[SemanticsProperties.ProgressBarRangeInfo].range

    private fun answerPermission(granted: Boolean) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The grant is recorded before the result is delivered, so any later permission check
        // agrees with it.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        rule.waitForIdle()
    }

    @Test
    fun asksPermissionThenOpensFrontCameraAndReportsExposureRange() {
        grantAtStart = false
        openScreen()
        rule.onNodeWithText("相机权限使用说明").assertExists()
        answerPermission(granted = true)
        rule.onNodeWithText("相机权限使用说明").assertDoesNotExist()
        rule.onNodeWithText("需要相机权限").assertDoesNotExist()
        rule.onNodeWithText("正在初始化相机...").assertDoesNotExist()
        // Once the permission is allowed, the front camera opens first, as its -4..4 range shows.
        assertEquals(-4f..4f, exposureRange())
    }

    @Test
    fun refusedPermissionLeavesCameraClosed() {
        grantAtStart = false
        openScreen()
        answerPermission(granted = false)
        rule.onNodeWithText("需要相机权限").assertExists()
        // Denial shows 需要相机权限 and no exposure slider, so no camera was opened.
        rule.onNodeWithTag("曝光").assertDoesNotExist()
    }

    @Test
    fun permissionEffectAsksOnceThoughItsCallerRecomposes() {
        var launches = 0
        val owner = object : ActivityResultRegistryOwner {
            // Counts launches instead of showing any system dialog.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    launches++
                }
            }
        }
        val denials = mutableIntStateOf(0)
        rule.runOnUiThread {
            rule.activity.setContent {
                CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                    val seen = denials.intValue
                    // The denial callback writes a value derived from what this composition read,
                    // so each write forces recomposition.
                    PermissionManager.RequestPermissionEffect(Manifest.permission.CAMERA, {}, { denials.intValue = seen + 1 })
                }
            }
        }
        repeat(3) {
            rule.runOnUiThread { denials.intValue++ }
            rule.waitForIdle()
        }
        // Three recompositions happen, yet the request must have been launched only once.
        assertEquals(1, launches)
    }

    @Test
    fun lensSwitchOpensBackCameraWithItsExposureRange() {
        openScreen()
        // The lens button names the current side; tapping 前置 switches to the back camera and the
        // label becomes 后置.
        rule.onNodeWithText("前置").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("后置").assertExists()
        assertEquals(-2f..2f, exposureRange())
    }

    @Test
    fun colourAndBrightnessReachTheWindowAndLeavingRestoresBrightness() {
        val window = rule.activity.window
        // -1 is the window's no-override value; entering the screen sets full brightness.
        assertEquals(-1f, window.attributes.screenBrightness)
        openScreen()
        assertEquals(1f, window.attributes.screenBrightness)
        rule.onNodeWithTag("亮度").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        rule.waitForIdle()
        assertEquals(0.3f, window.attributes.screenBrightness, 0.001f)

        // The 少女粉 choice must show up as the background pixel at (1, 150) dp, beside the preview.
        rule.onNodeWithText("少女粉").performClick()
        rule.waitForIdle()
        // 左边缘、预览框旁的一点是补光背景色
        assertEquals(0xFFFDB6C0.toInt(), pixelAtDp(1, 150))

        // Going back must restore -1, returning control of brightness to the system.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(-1f, window.attributes.screenBrightness)
    }

    private fun pixelAtDp(x: Int, y: Int): Int {
        val decor = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { decor.draw(Canvas(shot)) }
        // dp values are scaled by density: at density 2, point (1, 150) dp reads pixel (2, 300).
        return shot.getPixel((x * rule.density.density).toInt(), (y * rule.density.density).toInt())
    }

    /** 相册里恰好一张 JPEG 照片，且缩略图已显示 */
    private fun assertOnePhotoInGallery() {
        val resolver = app.contentResolver
        // Exactly one image row must exist and be image/jpeg; its id forms the content URI.
        val uri = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE), null, null, null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("image/jpeg", it.getString(1))
            ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getLong(0))
        }
        val jpeg = resolver.openInputStream(uri)!!.use { it.readBytes() }
        val photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // 只有相机的画面：没有网格线、倒计时数字和屏幕圆角
        val pixels = IntArray(photo.width * photo.height).also { photo.getPixels(it, 0, photo.width, 0, 0, photo.width, photo.height) }
        // Every pixel must stay near pure green (green at least 200, red and blue at most 60),
        // allowing for JPEG noise, so anything drawn over the preview would fail this.
        assertEquals(0, pixels.count { Color.green(it) < 200 || Color.red(it) > 60 || Color.blue(it) > 60 })
        rule.onNodeWithContentDescription("最新照片").assertExists()
    }

    @Test
    fun shutterSavesPhotoToGalleryAndShowsThumbnail() {
        openScreen()
        cameraWritesGreenFramesWithGridOn()
        // No thumbnail exists before the first photo.
        rule.onNodeWithContentDescription("最新照片").assertDoesNotExist()
        rule.onNodeWithContentDescription("拍照").performClick()
        rule.waitForIdle()
        assertOnePhotoInGallery()
    }

    @Test
    fun timerCountsDownThenSavesPhoto_andTapCancels() {
        openScreen()
        cameraWritesGreenFramesWithGridOn()
        rule.onNodeWithText("定时").performClick()
        rule.onNodeWithText("定时 3秒").assertExists()
        // The compose clock is stepped by hand so each countdown number can be observed.
        rule.mainClock.autoAdvance = false
        val shutter = rule.onNodeWithContentDescription("拍照")

        shutter.performClick()
        // 1.1 s into the 3-second countdown, the screen shows 2.
        rule.mainClock.advanceTimeBy(1_100)
        rule.onNodeWithText("2").assertExists()
        // A tap during the countdown cancels it; 5 s later the number is gone and no image was
        // saved.
        shutter.performClick()
        rule.mainClock.advanceTimeBy(5_000)
        rule.onNodeWithText("2").assertDoesNotExist()
        assertEquals(0, app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use { it.count })

        shutter.performClick()
        // One frame after a new tap the countdown shows 3; 3.5 s later it has fired.
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("3").assertExists()
        rule.mainClock.advanceTimeBy(3_500)
        // Auto-advance is restored so the save can finish before the gallery is checked.
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        assertOnePhotoInGallery()
    }
}
