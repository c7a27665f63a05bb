/*
 * Keeps the logged-in user id in SharedPreferences and mirrors it, along with VIP status, in
 * StateFlows for observers. init must run first, because every path that touches prefs or
 * appContext relies on it. Logging in saves the id, registers this device's session and refreshes
 * VIP status; logout clears local state at once and ends the device session in the background.
 */
package com.example.remote_camera.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 登录状态：保存用户 id，登录后登记设备并刷新会员状态。
 */
object AuthManager {
    private const val TAG = "AuthManager"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_DEVICE_ID = "device_id"

    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences
    /**
     * SupervisorJob keeps one failed launch from cancelling later ones on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _userId = MutableStateFlow<String?>(null)
    val userId: StateFlow<String?> = _userId
    private val _isVip = MutableStateFlow(false)

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        prefs = appContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        _userId.value = prefs.getString(KEY_USER_ID, null)
    }

    fun isVip(): StateFlow<Boolean> = _isVip

    fun refreshMembershipStatus() {
        scope.launch { updateVip() }
    }

    private suspend fun updateVip() {
        // With nobody logged in, VIP is cleared without a request.
        val uid = _userId.value ?: run { _isVip.value = false; return }
        val resp = APIService.getMembershipStatus(uid)
        // 请求失败时保留原状态
        if (resp.success) _isVip.value = resp.data?.isVip == true
        else LogHelper.w(TAG, "membership status failed: ${resp.message}")
    }

    /** 用微信授权 code 向服务端换取用户，成功后按登录处理。 */
    suspend fun weChatLogin(code: String): APIService.ApiResponse<String> = try {
        val url = "https://service.example/common_service/api/v1/auth/wechat-login?app_key=remote_snap&code=" +
            URLEncoder.encode(code, "UTF-8")
        val resp = APIService.post(url, null)
        // A 200 reply without a string user_id is handled like an error reply.
        val uid = if (resp.code == 200) APIService.gson.fromJson(resp.body, Map::class.java)["user_id"] as? String else null
        if (uid != null) {
            // Exceptions from here, such as from device registration, are caught below and
            // returned as failure, with the user id already saved.
            onLoginSuccess(uid)
            APIService.ApiResponse(true, uid, null, null)
        } else {
            val err = APIService.parseErrorInfo(resp.body)
            APIService.ApiResponse(false, null, err?.message ?: "Invalid user data", err?.errcode)
        }
    } catch (e: Exception) {
        LogHelper.e(TAG, "weChatLogin failed", e)
        APIService.ApiResponse(false, null, e.message, null)
    }

    /** 服务端允许时用 ANDROID_ID，否则用本地保存的随机 id。 */
    @SuppressLint("HardwareIds")
    suspend fun getDeviceId(): String {
        if (APIService.getAndroidIDAllowed()) {
            val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            // A null or blank ANDROID_ID falls through to the stored random id.
            if (!androidId.isNullOrBlank()) return androidId
        }
        // The random id is created once and saved, so later calls return the same value.
        return prefs.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).apply() }
    }

    suspend fun onLoginSuccess(userId: String) {
        // The id is stored and published before any network call, so observers see the login even
        // if those calls fail.
        prefs.edit().putString(KEY_USER_ID, userId).apply()
        _userId.value = userId
        APIService.registerDeviceSession(userId, getDeviceId(), Build.MODEL ?: "Android", "Android ${Build.VERSION.RELEASE}")
        updateVip()
    }

    fun logout() {
        // Captured before clearing so the background call still knows whose session to end.
        val uid = _userId.value ?: return
        prefs.edit().remove(KEY_USER_ID).apply()
        _userId.value = null
        _isVip.value = false
        scope.launch { APIService.logoutDeviceSession(uid, getDeviceId()) }
    }
}
