/*
 * Robolectric tests of the video frame-extraction feature, run against real MP4 files that ffmpeg
 * makes, so ffmpeg and ffprobe must be on the PATH. VideoEditorTest drives MainActivity.
 * openEditor serves the lazily built MP4 as the picked content URI, answers the ACTION_GET_CONTENT
 * request, waits for the editor and returns the staged copy, which it finds through the player's
 * current media item. The tests then switch modes, count the player's seeks while stepping frames,
 * and check the monthly export quota that StorageManager holds. VideoClipExportTest skips the UI:
 * it calls the view model directly and measures the saved clip with ffprobe.
 */
package com.example.remote_camera.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.MainActivity
import com.example.remote_camera.ui.videoextraction.ExtractionMode
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.viewmodel.VideoFrameExtractionViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.util.Calendar

/** A real 4 s MP4 (25 fps, a key frame every 5 frames, no B-frames), made once with ffmpeg's lavfi colour source. */
private val mp4: File by lazy {
    // The temporary file already exists when ffmpeg runs, so the -y flag below is what lets ffmpeg
    // overwrite it.
    val file = File.createTempFile("picked", ".mp4").apply { deleteOnExit() }
    exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=blue:s=160x120:r=25:d=4",
        "-c:v", "libx264", "-g", "5", "-bf", "0", "-pix_fmt", "yuv420p", "-y", file.path)
    file
}

/**
 * Merging stderr into stdout lets one reader drain all output before waitFor, so the child never
 * blocks on a full pipe; a non-zero exit throws with the captured output as the message.
 */
private fun exec(vararg cmd: String): String {
    val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { out }
    return out
}

/** Sets this month's export count as the app stores it. */
private fun setExportCount(count: Int) {
    // The month key is year * 100 + Calendar.MONTH, and Calendar.MONTH counts from 0, so March
    // 2025 is stored as 202502.
    val now = Calendar.getInstance()
    StorageManager.putInt("video_frame_export_month", now.get(Calendar.YEAR) * 100 + now.get(Calendar.MONTH))
    StorageManager.putInt("video_frame_export_count", count)
}

private fun exportCount() = StorageManager.getInt("video_frame_export_count")

/** Picking, the editor and its quota, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class VideoEditorTest {
    // Calling shared() when each test instance is built starts the in-process server and sets
    // remote_camera.api_base before any rule launches the activity.
    private val server = StubServer.shared()
    private val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    // The outer rule runs before the compose rule launches MainActivity, so the privacy flag is
    // already set on the first launch; commit() writes it synchronously so the activity cannot
    // read a stale value.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("has_agreed_privacy", true).commit()
        }
    }).around(rule)

    // Polls the merged semantics tree for up to 15 s until any node shows the text, and throws a
    // timeout otherwise.
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    // Searches the view tree depth-first from the decor view and takes the first PlayerView. It
    // runs on the UI thread because views are read there, and it returns null until a PlayerView
    // has a player.
    private fun player(): Player? {
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var player: Player? = null
        rule.runOnUiThread { player = find(rule.activity.window.decorView)?.player }
        return player
    }

    private fun playedUri(): Uri? = player()?.currentMediaItem?.localConfiguration?.uri

    /** Opens 视频抽帧 and answers the system picker as the host does, with a content URI; returns the staged copy. */
    private fun openEditor(): File {
        val picked = Uri.parse("content://com.android.providers.media.documents/document/video%3A42")
        // Each open of the picked URI gets a fresh stream over the MP4, so the app's copy step
        // reads the whole file.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { mp4.inputStream() }
        rule.onNodeWithText("视频抽帧").performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // The click must have started the picker for a result; the shadow records that intent, and
        // receiveResult hands back RESULT_OK with the picked URI, as the system picker would.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        rule.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        waitFor("导出图片")
        // The editor can show its export button before the player has a media item, so this second
        // wait is needed before reading the staged path.
        rule.waitUntil(15_000) { playedUri() != null }
        return File(playedUri()!!.path!!)
    }

    @Test
    fun pickingStagesACopyAndOpensTheEditorOnIt() {
        val staged = openEditor()
        // The staged file must be a byte-for-byte copy in cacheDir, and the editor must open in
        // the still-image mode.
        assertEquals(app.cacheDir, staged.parentFile)
        assertArrayEquals(mp4.readBytes(), staged.readBytes())
        rule.onNodeWithText("静态图片").assertExists()
    }

    @Test
    fun modeMenuSwitchesBetweenImageVideoAndLivePhoto() {
        openEditor()
        rule.onNodeWithText("静态图片").performClick()
        rule.onNodeWithText("视频").performClick()
        waitFor("导出视频片段")
        // In video mode, the "[" control must appear and the "预" control must be gone; switching
        // back to still-image mode restores "预".
        rule.onNodeWithText("[").assertExists()
        rule.onNodeWithText("预").assertDoesNotExist()
        rule.onNodeWithText("视频").performClick()
        rule.onNodeWithText("实况照片").performClick()
        waitFor("导出实况照片")
        rule.onNodeWithText("实况照片").performClick()
        rule.onNodeWithText("静态图片").performClick()
        waitFor("导出图片")
        rule.onNodeWithText("预").assertExists()
    }

    @Test
    fun frameStepsSeekOneFrameEachAndTheTimelineAddsNoSeek() {
        openEditor()
        // Frame steps are only checked once the preparing overlay has gone.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("正在准备视频…")).fetchSemanticsNodes().isEmpty() }
        val seeks = mutableListOf<Long>()
        // Only seek discontinuities are recorded, so any seek the timeline adds would show up as
        // an extra entry.
        player()!!.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        val next = rule.onNodeWithContentDescription("下一帧")
        // Three forward steps and one back give seeks at 1, 2, 3 and 2 frames.
        repeat(3) { next.performClick(); rule.waitForIdle() }
        rule.onNodeWithContentDescription("上一帧").performClick()
        rule.waitForIdle()
        // Held for 550 ms: repeats at 300, 400 and 500 ms
        rule.mainClock.autoAdvance = false
        next.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(550)
        next.performTouchInput { up() }
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        // The first seek is one frame from 0, so it equals one frame's length: 40 ms at this
        // file's 25 fps.
        val frame = seeks.first()
        // At 40 ms per frame, the expected seeks are 40, 80, 120, 80, then the hold adds 120, 160
        // and 200.
        assertEquals(listOf(1, 2, 3, 2, 3, 4, 5).map { it * frame }, seeks)
        assertEquals(5 * frame, player()!!.currentPosition)
    }

    @Test
    fun tenthExportPassesAndEleventhOpensTheQuotaDialog() {
        val staged = openEditor()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("正在准备视频…")).fetchSemanticsNodes().isEmpty() }
        // 宿主的解码器：暂停处（0 ms）的帧；相册：写入的 JPEG 落到文件里
        ShadowMediaMetadataRetriever.addFrame(app, Uri.parse("file://${staged.path}"), 0L,
            Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888))
        val resolver = shadowOf(app.contentResolver)
        // The shadow resolver pre-increments this counter, so the gallery insert gets id 1, the
        // URI whose output stream is registered below.
        resolver.setNextDatabaseIdForInserts(0)
        val jpeg = File(app.cacheDir, "gallery.jpg")
        resolver.registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")) { jpeg.outputStream() }
        // Starting at 9 makes the next export the tenth, which must still pass.
        setExportCount(9)

        rule.onNodeWithText("导出图片").performClick()
        // The toast is posted to the main looper, so the looper is idled inside the wait until the
        // toast shows.
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == "已保存到相册"
        }
        assertEquals(10, exportCount())
        assertTrue(jpeg.length() > 0)

        rule.onNodeWithText("导出图片").performClick()
        waitFor("本月免费次数已用完")
        // A refused export leaves the count at 10.
        assertEquals(10, exportCount())
        // 未登录：先登录
        rule.onNodeWithText("立即开通").performClick()
        waitFor("微信登录")
    }
}

/** Clip export through the view model, into MediaStore. */
@RunWith(RobolectricTestRunner::class)
class VideoClipExportTest {
    private val server = StubServer.shared()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun clipExportSavesAnMp4OfTheClipToTheGallery() {
        // No activity runs here, so StorageManager is initialised by hand before the count is
        // written.
        StorageManager.init(app)
        setExportCount(0)
        val out = File(app.cacheDir, "gallery.mp4")
        val resolver = shadowOf(app.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        // The same pre-increment makes the clip insert id 1, so the MP4 lands in gallery.mp4.
        resolver.registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1")) { out.outputStream() }

        val vm = VideoFrameExtractionViewModel()
        vm.videoUri = Uri.fromFile(mp4)
        vm.updatePlayerState(false, 2000, 4000)
        vm.setMode(ExtractionMode.VIDEO)
        // After that player state, switching to video mode must give a default clip of 500 to 3500
        // ms, which is 1500 ms either side of 2000.
        assertEquals(500L to 3500L, vm.clipStartTime.value to vm.clipEndTime.value)
        vm.setClipStartToCurrent(1000)
        vm.setClipEndToCurrent(2500)
        vm.exportVideoClip(app)
        // Polls for up to 20 s until a toast or the failure dialog appears. It idles the main
        // looper so posted results run, and it sleeps so the background export can make progress.
        val deadline = System.currentTimeMillis() + 20_000
        while (vm.toastMessage.value == null && !vm.showExtractFailedDialog.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals("已保存到相册", vm.toastMessage.value)
        assertEquals("video/mp4", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Video.Media.MIME_TYPE))
        val seconds = exec("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out.path).trim().toDouble()
        // The clip from 1000 to 2500 ms must probe at 1.5 s, within 0.1 s.
        assertEquals(1.5, seconds, 0.1)
        // One successful export raises the count from 0 to 1.
        assertEquals(1, exportCount())
    }
}
