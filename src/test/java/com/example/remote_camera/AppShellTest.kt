/*
 * Launches MainActivity in Robolectric against the shared local StubServer and drives the app
 * shell through its visible texts. Each test stores the privacy consent flag before launch and may
 * change server config or releases. The @After step closes every launched activity and puts the
 * server back. Server-driven dialogs are awaited with waitUntil, while settle waits a fixed time
 * before asserting that something never appears.
 */
package com.example.remote_camera

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.WebHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer

/** The app shell from MainActivity: privacy dialog, iOS hint, update dialog, tabs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, so a tap lands on the character it aims at
class AppShellTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Shared by every test in the run, so each change made to it must be undone in restoreServer.
     */
    private val server = StubServer.shared()
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    private val hint = "如果您同时拥有 iPhone，推荐使用 iOS 版本，体验更完整。"

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun restoreServer() {
        // An activity left running keeps its composition busy in the next test that shares this sandbox
        scenarios.forEach { it.close() }
        server.config["allow_redirect_android_to_ios"] = false
        // Keeps only the base release, so a newer one added by a test cannot raise the update
        // dialog in later tests.
        server.releases.removeAll { it.version != "1.0.0" }
    }

    private fun launch(agreed: Boolean): ActivityScenario<MainActivity> {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        prefs.edit().putBoolean("has_agreed_privacy", agreed).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    /** Lets the app's requests to the local server finish. */
    private fun settle() = repeat(15) { Thread.sleep(100); rule.waitForIdle() }

    /** Taps the dialog's sentence on the character at [offset]. */
    private fun tapSentence(offset: Int) {
        val sentence = rule.onNodeWithText("我已阅读并同意《隐私政策》")
        val layouts = mutableListOf<TextLayoutResult>()
        // The node's text layout gives each character's bounds; single() fails the test unless
        // exactly one layout came back.
        sentence.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        sentence.performTouchInput { click(layouts.single().getBoundingBox(offset).center) }
    }

    private fun agree() {
        // Offset 2 falls on 阅 in the plain text before the policy title; tapping there ticks the
        // box that 同意 needs.
        tapSentence(2)
        rule.onNodeWithText("同意").performClick()
    }

    @Test
    fun agreeStoresConsentAndShowsIosHintWhenServerAllowsIt() {
        server.config["allow_redirect_android_to_ios"] = true
        launch(agreed = false)
        // Agree does nothing until the box is ticked.
        rule.onNodeWithText("同意").performClick()
        assertEquals(false, prefs.getBoolean("has_agreed_privacy", false))
        agree()
        assertTrue(prefs.getBoolean("has_agreed_privacy", false))
        // The hint appears only after the server's config answer arrives, hence the wait.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(hint).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("我知道了").performClick()
        rule.onNodeWithText(hint).assertDoesNotExist()
    }

    @Test
    fun policyLinkOpensThePolicyAndLeavesTheBoxAsItWas() {
        launch(agreed = false)
        // The prefix length 8 is the offset of the first character inside the brackets, so the tap
        // hits the policy link.
        tapSentence("我已阅读并同意《".length)
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to WebHelper.privacyPolicyUrl, opened.action to opened.dataString)
        rule.onNodeWithText("同意").performClick()
        assertEquals(false, prefs.getBoolean("has_agreed_privacy", false))
        agree()
        assertTrue(prefs.getBoolean("has_agreed_privacy", false))
    }

    @Test
    fun iosHintStaysHiddenWhenServerDisallowsIt() {
        launch(agreed = false)
        agree()
        // A fixed wait is used, since a hint that never shows gives nothing to wait for.
        settle()
        rule.onNodeWithText(hint).assertDoesNotExist()
    }

    @Test
    fun rejectFinishesTheActivity() {
        val scenario = launch(agreed = false)
        rule.onNodeWithText("拒绝").performClick()
        rule.waitForIdle()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun updateDialogOnlyForANewerVersion() {
        // use closes this first activity before the release is added, so only the second launch
        // can see it.
        launch(agreed = true).use {
            settle()
            rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
        }
        server.releases += StubServer.Release("1.2.0", "修复问题", "Fixes", "2026-01-01 00:00:00")
        launch(agreed = true)
        // 1.2.0 is newer than the base 1.0.0, so this launch must show the dialog.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("发现新版本 1.2.0").fetchSemanticsNodes().isNotEmpty() }
        // Robolectric runs in English, so the history shows the English comment.
        rule.onNodeWithText("Fixes").assertIsDisplayed()
    }

    @Test
    fun tabsSwitchBetweenCameraAndMine() {
        launch(agreed = true)
        // 未登录 appears on the mine tab when nobody is logged in and is gone after switching back to
        // the camera tab.
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("未登录").assertIsDisplayed()
        rule.onNodeWithText("相机").performClick()
        rule.onNodeWithText("未登录").assertDoesNotExist()
    }
}
