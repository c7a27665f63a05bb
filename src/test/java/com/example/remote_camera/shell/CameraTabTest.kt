/*
 * Checks the Camera tab of MainActivity once privacy was agreed on an earlier start. It covers the
 * three menu entries and the video indicator, and the carousel clip changing every five seconds of
 * Compose clock time. It also checks that each entry opens its own screen, which Back leaves
 * again. The current clip is read from the PlayerView found in the activity's view tree, through
 * the player's current media item URI.
 */
package com.example.remote_camera.shell

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Camera tab after the privacy policy was agreed on an earlier start. */
@RunWith(RobolectricTestRunner::class)
class CameraTabTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("has_agreed_privacy", true).commit()
        }
    }).around(rule)

    private fun currentClip(): String? {
        // Depth-first search of the view tree, returning the first PlayerView found, or null when
        // none exists.
        fun find(v: View): PlayerView? = v as? PlayerView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var clip: String? = null
        // The player is read on the UI thread, and the result leaves the lambda through the local
        // var.
        rule.runOnUiThread {
            // Any missing link (no view, player, item or URI) yields null.
            clip = find(rule.activity.window.decorView)?.player?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment
        }
        return clip
    }

    // 计时结束后再走几帧，让切换后的重组与播放器换片生效
    private fun advanceFiveSeconds() {
        rule.mainClock.advanceTimeBy(5_000)
        repeat(5) { rule.mainClock.advanceTimeByFrame() }
        // waitForIdle also lets the main looper finish the work those frames posted.
        rule.waitForIdle()
    }

    @Test
    fun showsMenuAndIndicator() {
        listOf("视频抽帧", "补光灯", "照片清理").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithTag("video_indicator").assertIsDisplayed()
    }

    @Test
    fun carouselSwitchesClipEveryFiveSeconds() {
        // With autoAdvance off, the clock moves only through advanceFiveSeconds, so the clip
        // cannot change between checks.
        rule.mainClock.autoAdvance = false
        assertEquals("homepage_carousel_vid_0_grab_photo_zh.mp4", currentClip())
        advanceFiveSeconds()
        assertEquals("homepage_carousel_vid_1_glowshot_zh.mp4", currentClip())
        // 两段之后回到第一段
        advanceFiveSeconds()
        assertEquals("homepage_carousel_vid_0_grab_photo_zh.mp4", currentClip())
    }

    @Test
    fun eachEntryOpensItsScreen() {
        // 每项：菜单文字 -> 目标页面上才有的文字
        listOf(
            "视频抽帧" to "正在准备视频",
            "补光灯" to "需要相机权限",
            "照片清理" to "需要相册权限才能清理照片",
        ).forEach { (entry, screenText) ->
            rule.onNodeWithText(entry).performClick()
            rule.waitForIdle()
            // The indicator is gone only once the Camera tab has been left.
            rule.onNodeWithTag("video_indicator").assertDoesNotExist()
            rule.onNodeWithText(screenText, substring = true).assertExists()
            // Back must restore the Camera tab before the next entry is clicked.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            rule.onNodeWithTag("video_indicator").assertIsDisplayed()
        }
    }
}
