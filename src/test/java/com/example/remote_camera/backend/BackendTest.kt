/*
 * Exercises the network layer, AuthManager and StorageManager in Robolectric against the shared
 * local StubServer. The tests also read and change that server's state directly: sent verification
 * codes, orders, per-device storage, releases, config and its clock. setUp initialises
 * StorageManager and then AuthManager before every test. Server state a test changes is restored
 * in finally blocks, and emails and WeChat codes built from System.nanoTime keep each test's user
 * new to the shared server.
 */
package com.example.remote_camera.backend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.ProxyChecker
import com.example.remote_camera.util.StorageManager
import com.example.remote_camera.util.SystemTimeChecker
import com.example.remote_camera.util.createOrder
import com.example.remote_camera.util.fetchProducts
import com.example.remote_camera.util.getLatestVersion
import com.example.remote_camera.util.getMembershipStatus
import com.example.remote_camera.util.getWorldTime
import com.example.remote_camera.util.listDeviceSessions
import com.example.remote_camera.util.redirectToIOSAllowed
import com.example.remote_camera.util.sendVerificationCode
import com.example.remote_camera.util.verifyEmail
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val server = StubServer.shared()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        StorageManager.init(ctx)
        AuthManager.init(ctx)
    }

    private fun newEmail() = "user${System.nanoTime()}@example.com"

    @Test
    fun emailCodeLogsInAndRegistersDevice() = runBlocking {
        val email = newEmail()
        assertTrue(APIService.sendVerificationCode(email).success)
        val deviceId = AuthManager.getDeviceId()
        // The code comes from the server's record of sent codes; the assertTrue below uses
        // result.error as its failure message.
        val result = APIService.verifyEmail(email, server.lastCodeFor(email)!!, deviceId)
        assertTrue(result.error, result.success)
        AuthManager.onLoginSuccess(result.userId!!)
        assertEquals(result.userId, AuthManager.userId.value)
        // Verifying with a device id registers exactly that one device session.
        assertEquals(listOf(deviceId), APIService.listDeviceSessions(result.userId!!).map { it.deviceId })
        // 重新启动后仍是登录状态
        AuthManager.init(ctx)
        // A second init must restore the user from storage, showing that the login was persisted.
        assertEquals(result.userId, AuthManager.userId.value)
    }

    @Test
    fun wrongCodeFailsWithServerMessage() = runBlocking {
        val email = newEmail()
        APIService.sendVerificationCode(email)
        // Picks a six-digit code certain to differ from the one that was sent.
        val wrong = if (server.lastCodeFor(email) == "123456") "654321" else "123456"
        val result = APIService.verifyEmail(email, wrong, null)
        assertFalse(result.success)
        assertEquals("验证码错误", result.error)
        assertEquals(40102, result.code)
        assertNull(AuthManager.userId.value)
        // An invalid address is refused at the send step.
        assertFalse(APIService.sendVerificationCode("not-an-email").success)
    }

    @Test
    fun newUserIsNotVipUntilAnOrderIsPaid() = runBlocking {
        val login = AuthManager.weChatLogin("wx-code-${System.nanoTime()}")
        assertTrue(login.success)
        assertFalse(AuthManager.isVip().value)
        // New orders start with payStatus 0 and give no membership while unpaid.
        val order = APIService.createOrder(login.data!!, "vip_weekly", "wechat").data!!
        assertEquals(0, order.payStatus)
        assertFalse(APIService.getMembershipStatus(login.data!!).data!!.isVip)
        // 只有测试可以把订单标为已支付（计费替身永远答未支付）
        server.orders[order.orderNo]!!.paidAt = Instant.now()
        // A refresh reaches isVip asynchronously, so the test waits for the expected value under a
        // timeout.
        AuthManager.refreshMembershipStatus()
        withTimeout(5000) { AuthManager.isVip().first { it } }
        // 周卡过期后不再是会员
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(8))
        try {
            AuthManager.refreshMembershipStatus()
            withTimeout(5000) { AuthManager.isVip().first { !it } }
        } finally {
            server.clock = Clock.systemUTC()
        }
        // An empty WeChat code must fail to log in.
        assertFalse(AuthManager.weChatLogin("").success)
    }

    @Test
    fun storageSurvivesClearingLocalDataThroughServer() = runBlocking {
        StorageManager.putInt("video_frame_export_count", 1)
        StorageManager.putInt("video_frame_export_count", 2)
        StorageManager.putBoolean("rating_dialog_shown", true)
        // Uploads are keyed by this device id, which is the key the test polls in server.storage.
        val deviceId = AuthManager.getDeviceId()
        // 上传按顺序进行：最后一个键到达时前面的都已到达
        withTimeout(5000) { while (synchronized(server) { server.storage[deviceId]?.containsKey("rating_dialog_shown") } != true) delay(20) }
        // Wiping the local prefs leaves 0 for the missing key until syncFromServer restores the
        // last uploaded value, 2.
        ctx.getSharedPreferences("storage_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals(0, StorageManager.getInt("video_frame_export_count"))
        StorageManager.syncFromServer()
        assertEquals(2, StorageManager.getInt("video_frame_export_count"))
        assertTrue(StorageManager.getBoolean("rating_dialog_shown"))
    }

    @Test
    fun serverComputedResults() = runBlocking {
        val t = APIService.getWorldTime("Asia/Shanghai")!!
        // Shanghai is UTC+8 without daylight saving, so local time minus UTC is always 8 hours in
        // ms.
        assertEquals(8 * 3600_000L, t.localTime - t.utcTime)

        val newer = listOf(StubServer.Release("1.2.0", "新版", "New", "2025-03-01 00:00:00"), StubServer.Release("1.10.0", "更新", "Update", "2025-05-01 00:00:00"))
        server.releases += newer
        try {
            // Only 1.10.0 is newer than 1.2.0, which requires numeric comparison, since as text
            // 1.10.0 sorts below 1.2.0; zh selects the Chinese comment.
            val v = APIService.getLatestVersion("zh", "1.2.0")!!
            assertEquals("1.10.0", v.latestVersion)
            assertEquals("更新", v.comment)
            assertEquals(listOf("1.10.0"), v.versionHistory.map { it.version })
        } finally {
            server.releases -= newer
        }

        assertFalse(APIService.redirectToIOSAllowed())
        server.config["allow_redirect_android_to_ios"] = true
        try {
            assertTrue(APIService.redirectToIOSAllowed())
        } finally {
            server.config["allow_redirect_android_to_ios"] = false
        }
        // An unknown dynamic-config key reads as false.
        assertFalse(APIService.getBooleanDynamicConfig("no_such_key"))

        val products = APIService.fetchProducts().data!!
        // Products must keep the server's order, with id, type and amount mapped field by field.
        assertEquals(server.products.map { Triple(it.id, it.type, it.amount) }, products.map { Triple(it.productId, it.productType, it.amount) })
    }

    @Test
    fun startupChecksWarnAboutClockAndProxy() {
        // Matching clocks give no toast; a two-hour server offset must give a warning containing
        // 时间.
        runBlocking { SystemTimeChecker.checkSystemTime(ctx, this) }
        assertNull(ShadowToast.getTextOfLatestToast())
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(2))
        try {
            runBlocking { SystemTimeChecker.checkSystemTime(ctx, this) }
        } finally {
            server.clock = Clock.systemUTC()
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("时间"))

        // The test expects ProxyChecker to treat the http.proxyHost system property as a proxy;
        // the property is cleared again so later tests see none.
        System.setProperty("http.proxyHost", "10.0.0.1")
        try {
            runBlocking { ProxyChecker.checkProxy(ctx, this) }
        } finally {
            System.clearProperty("http.proxyHost")
        }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("代理"))
    }
}
