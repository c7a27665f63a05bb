/*
 * Exercises the Mine tab of MainActivity under Robolectric against the shared StubServer. It
 * covers email login with a wrong and then a right code, the .con typo fix, WeChat login results
 * that arrive as broadcasts, the user agreement page and clearing the cache. Before each activity
 * start, the rule chain marks privacy agreed, writes a 3 MiB file into the cache dir and logs out.
 * Every test therefore begins logged out with a known cache content. Codes are read back from the
 * server by email address, so each test builds a unique address from System.nanoTime().
 */
package com.example.remote_camera.mine

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import com.example.remote_camera.util.AuthManager
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.time.Duration

/** The Mine tab, its login paths, the agreement page and the cache, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MineTest {
    private val server = StubServer.shared()
    private val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The file that clearing the cache is expected to delete; it is rewritten before every test.
     */
    private val tempVideo = File(app.cacheDir, "temp_video_1.mp4")

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("has_agreed_privacy", true).commit()
            // 3 shl 20 is 3 × 1,048,576 = 3,145,728 bytes. That is at least 3.00 MB whether MB
            // means 2^20 or 10^6 bytes, which covers the ≥ 2.99 drop checked later.
            tempVideo.writeBytes(ByteArray(3 shl 20))
            // Tests before this one may have left a user logged in.
            AuthManager.logout()
        }
    }).around(rule)

    /**
     * substring defaults to false, so by default only nodes whose whole text equals the argument
     * count.
     */
    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openMine() {
        rule.onNodeWithText("我的").performClick()
        waitFor("用户协议")
    }

    private fun openEmailLogin(email: String) {
        openMine()
        rule.onNodeWithText("登录").performClick()
        rule.onNodeWithText("邮箱登录").performClick()
        waitFor("发送验证码")
        // The first text field takes the email; the code goes into the second one.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        rule.onNodeWithText("发送验证码").performClick()
    }

    // 发送验证码在主线程上进行：等待时让主线程跑完
    private fun waitForCode(email: String) = rule.waitUntil(10_000) { rule.waitForIdle(); server.lastCodeFor(email) != null }

    /**
     * Reads the single node containing "MB" and joins its text parts, e.g. "缓存 3.00 MB";
     * fetchSemanticsNode fails unless exactly one node matches.
     */
    private fun cacheText() = rule.onNodeWithText("MB", substring = true).fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }

    @Test
    fun emailLoginRejectsWrongCodeThenLogsIn() {
        val email = "mine-${System.nanoTime()}@example.com"
        openEmailLogin(email)
        waitForCode(email)
        val code = rule.onAllNodes(hasSetTextAction())[1]
        // A wrong code is entered first, so the error must show and the field must stay usable for
        // the retry.
        code.performTextInput("000000")
        rule.onNodeWithText("登录").performClick()
        waitFor("验证码错误")

        code.performTextClearance()
        // The real code is the one the server recorded for this email.
        code.performTextInput(server.lastCodeFor(email)!!)
        rule.onNodeWithText("登录").performClick()
        // The test waits for the login-method text, goes back, and then expects the user id and
        // non-member status where "未登录" was.
        waitFor("选择登录方式")
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor("用户ID：", substring = true)
        rule.onNodeWithText("非会员").assertExists()
        rule.onNodeWithText("未登录").assertDoesNotExist()
    }

    @Test
    fun conTypoAlertAutoFixSendsToCom() {
        val name = "typo-${System.nanoTime()}@example"
        // Only the address ending in .con is typed, so a code recorded for .com can come only from
        // the auto-fix.
        openEmailLogin("$name.con")
        waitFor("邮箱可能有误")
        rule.onNodeWithText("自动修正").performClick()
        waitForCode("$name.com")
        assertNull(server.lastCodeFor("$name.con"))
    }

    @Test
    fun weChatAbsentIsToldAndBroadcastLogsIn() {
        openMine()
        rule.onNodeWithText("登录").performClick()
        rule.onNodeWithText("微信登录").performClick()
        // The Robolectric package manager has no WeChat package here, so the click only shows a
        // toast.
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())

        // Sends the login result to this app's package only, with success, code and error as
        // extras.
        fun broadcast(success: Boolean, code: String?, error: String?) = rule.activity.sendBroadcast(
            Intent("com.example.remote_camera.WECHAT_LOGIN_RESULT").setPackage(app.packageName)
                .putExtra("success", success).putExtra("code", code).putExtra("error", error)
        )
        broadcast(false, null, "用户取消微信登录")
        rule.waitForIdle()
        assertEquals("用户取消微信登录", ShadowToast.getTextOfLatestToast())
        // A failed result leaves the login-method choice on screen.
        assertTrue(rule.onAllNodes(hasText("选择登录方式")).fetchSemanticsNodes().isNotEmpty())

        // A fresh code each run, so the stub server signs in a new account.
        broadcast(true, "wx-${System.nanoTime()}", null)
        waitFor("用户ID：", substring = true)
        rule.onNodeWithText("非会员").assertExists()
    }

    @Test
    fun agreementOpensAndGoesBack() {
        openMine()
        rule.onNodeWithText("用户协议").performClick()
        waitFor("一、服务内容", substring = true)
        rule.onNodeWithContentDescription("返回").performClick()
        waitFor("清理缓存")
        rule.onNodeWithText("一、服务内容", substring = true).assertDoesNotExist()
    }

    @Test
    fun clearingDropsCacheSize() {
        openMine()
        // Waits until the size has been computed; with the 3 MiB file present it cannot read 0.00.
        rule.waitUntil(10_000) { cacheText() != "缓存 0.00 MB" }
        val before = cacheText()
        rule.onNodeWithText("清理缓存").performClick()
        // The click's coroutine starts on the main looper, deletes on the IO dispatcher, then
        // posts the toast back to the main looper: pump it until the toast is shown.
        repeat(100) { if (ShadowToast.shownToastCount() == 0) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals("缓存已清理", ShadowToast.getTextOfLatestToast())
        // The main looper runs delayed posts only when its clock is advanced, so 500 ms are
        // skipped here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // 清理后延迟刷新
        rule.waitUntil(10_000) { cacheText() != before }
        assertFalse(tempVideo.exists())
        // Turns the text back into a number, e.g. "缓存 3.00 MB" gives 3.0.
        val mb = { s: String -> s.removePrefix("缓存 ").removeSuffix(" MB").toDouble() }
        // The drop must cover the deleted file; 2.99 leaves room for two-decimal rounding.
        assertTrue(mb(before) - mb(cacheText()) >= 2.99)
    }
}
