/*
 * Drives the membership page of MainActivity under Robolectric. It logs in through AuthManager
 * against the shared StubServer, then reads that server's products and orders to check what the
 * page shows and what it sends. The rule chain sets the privacy-agreed flag before the activity
 * starts. openPage then logs in, opens the Mine tab and waits for the activate button priced at
 * the cheapest product. Each test continues from there. Orders are filtered by the current user
 * id, so orders left by other tests or accounts do not count.
 */
package com.example.remote_camera.membership

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.MainActivity
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.wxapi.WXPayEntryActivity
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The membership page, opened from the Mine tab by a logged-in user, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    /**
     * One server object shared across tests; its products list gives both the expected price and
     * the expected plan order.
     */
    private val server = StubServer.shared()
    private val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The outer rule runs before the compose rule launches MainActivity, so the activity already
     * finds the privacy flag set; commit() writes it synchronously before that launch.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            app.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("has_agreed_privacy", true).commit()
        }
    }).around(rule)

    // WeChat sign-in stands in for the absent WeChat app: each code is one new account.
    private fun login() = runBlocking { assertTrue(AuthManager.weChatLogin("code-${System.nanoTime()}").success) }

    /**
     * Polls the semantics tree for up to 10 seconds until a node shows exactly this text, and
     * fails the test on timeout.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openPage() {
        login()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("开通会员").performClick()
        // The awaited button text uses the smallest amount with two decimals, e.g. 9.9 gives "立即开通
        // ¥ 9.90", so seeing it also shows the cheapest plan is preselected.
        val cheapest = server.products.minOf { it.amount }
        waitFor("立即开通 ¥ " + String.format("%.2f", cheapest))
    }

    /**
     * Copies the matching orders while holding the server object's lock; with a null uid only
     * orders whose userId is null match.
     */
    private fun ordersOf(uid: String?) = synchronized(server) { server.orders.values.filter { it.userId == uid } }

    /**
     * Matched by substring because the button text carries the price; scrolled into view before
     * the click.
     */
    private fun activate() = rule.onNodeWithText("立即开通", substring = true).performScrollTo().performClick()

    @Test
    fun listsServerPlansCheapestFirstAndSelectsIt() {
        openPage()
        // Positions are collected in ascending-amount order, so they come out already sorted only
        // if the page lays plans out cheapest first, left to right.
        val lefts = server.products.sortedBy { it.amount }.map {
            rule.onNodeWithText(String.format("%.2f", it.amount)).fetchSemanticsNode().positionInRoot.x
        }
        assertEquals(lefts.sorted(), lefts)
    }

    @Test
    fun linksOpenPolicyTermsAndVipAgreement() {
        openPage()
        listOf("隐私政策", "用户协议", "会员服务协议").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
        rule.waitForIdle()
        // Drains the started activities the shadow recorded until it returns null, keeping the
        // data URIs of view intents; each of the three links must have started one.
        val opened = generateSequence { shadowOf(rule.activity).nextStartedActivity }
            .filter { it.action == Intent.ACTION_VIEW }.map { it.dataString }.toSet()
        assertEquals(
            setOf("https://app.example/privacy-policy", "https://app.example/user-terms",
                "https://agreement.example/camfusion-retouch-vip-agreement-zh.html"),
            opened
        )
    }

    @Test
    fun activateTellsWhatIsMissing() {
        openPage()
        activate()
        // With the agreement box unticked, the agreement prompt appears even though the user is
        // logged in.
        waitFor("请先阅读并同意会员服务协议")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        AuthManager.logout()
        activate()
        waitFor("请先登录")
        login()
        activate()
        waitFor("未安装微信")
        // None of the three refused attempts may have left an order for the new account.
        assertTrue(ordersOf(AuthManager.userId.value).isEmpty())
    }

    @Test
    fun payResultIsConfirmedWithServer() {
        openPage()
        // WeChat "installed": the order is created on the server and handed to WeChat Pay.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("0102"))
        })
        rule.onNode(isToggleable()).performScrollTo().performClick()
        activate()
        val uid = AuthManager.userId.value
        // The order is created asynchronously, so the test polls the server rather than the page.
        rule.waitUntil(10_000) { ordersOf(uid).isNotEmpty() }
        val order = ordersOf(uid).single()
        // The order must be for the preselected cheapest product.
        assertEquals(server.products.minBy { it.amount }.id, order.product.id)

        fun payResult() = app.sendBroadcast(
            Intent("com.example.remote_camera.WECHAT_PAY_RESULT").setPackage(app.packageName)
                .putExtra(WXPayEntryActivity.EXTRA_ERR_CODE, 0)
                .putExtra(WXPayEntryActivity.EXTRA_IS_SUCCESSFULLY, true)
        )
        // The billing stand-in answers unpaid: the page stays and the user is no VIP.
        payResult()
        waitFor("订单未支付")
        rule.onNodeWithText("立即开通", substring = true).assertExists()
        assertFalse(AuthManager.isVip().value)

        // Only the test marks the order paid: the confirmed result refreshes VIP and closes the page.
        order.paidAt = Instant.now()
        payResult()
        waitFor("会员")
        assertTrue(AuthManager.isVip().value)
        // No activate button remains, which shows the page has closed.
        assertTrue(rule.onAllNodes(hasText("立即开通", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
