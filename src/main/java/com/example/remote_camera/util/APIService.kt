/*
 * Sends JSON over HTTP on the IO dispatcher and turns replies into small result types. get and
 * post both go through request, which passes the URL to resolve so a system property can redirect
 * the known hosts, then returns the status and body without throwing on non-2xx codes. The parse
 * helpers and getBooleanDynamicConfig read those bodies with the shared gson, which AuthManager
 * also uses.
 */
package com.example.remote_camera.util

import android.util.Log
import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 服务端接口。各接口写在 util 下的扩展函数里，这里只有 HTTP 请求、通用解析和结果类型。
 *
 * 系统属性 remote_camera.api_base（如 http://127.0.0.1:8080）非空时，每次请求都把
 * https://service.example 与 https://api.service.example 换成它；为空时地址保持原样。
 */
object APIService {
    const val API_BASE_PROPERTY = "remote_camera.api_base"
    private val hosts = listOf("https://api.service.example", "https://service.example")

    val gson = Gson()

    /** HTTP 应答：非 2xx 时 body 是错误体。 */
    data class HttpResponse(val code: Int, val body: String)

    data class ApiResponse<T>(val success: Boolean, val data: T?, val message: String?, val errcode: Int?)
    data class ErrorInfo(val message: String?, val errcode: Int?)
    data class SendCodeResult(val success: Boolean, val error: String?)
    data class VerifyResult(val success: Boolean, val userId: String?, val error: String?, val code: Int? = null)
    data class DeviceSessionItem(val deviceId: String, val deviceName: String, val os: String, val createdAt: String)
    data class WorldTimeResult(val localTime: Long, val utcTime: Long)
    data class VersionHistoryItem(val version: String, val comment: String, val commentZh: String, val commentEn: String, val createdAt: String)
    data class LatestVersionResult(
        val appId: Int,
        val latestVersion: String,
        val comment: String,
        val commentZh: String,
        val commentEn: String,
        val updatedAt: String,
        val versionHistory: List<VersionHistoryItem>,
    )
    /** 会员状态 */
    data class MembershipStatus(val isVip: Boolean)

    private fun resolve(url: String): String {
        val base = System.getProperty(API_BASE_PROPERTY)?.trim()?.trimEnd('/')
        if (base.isNullOrEmpty()) return url
        val host = hosts.firstOrNull { url.startsWith("$it/") || url == it } ?: return url
        return base + url.removePrefix(host)
    }

    suspend fun get(url: String): HttpResponse = request("GET", url, null)

    /** body 为 null 时不发送请求体。 */
    suspend fun post(url: String, body: String?): HttpResponse = request("POST", url, body)

    /**
     * Connection and timeout exceptions are not caught here and reach the caller.
     */
    private suspend fun request(method: String, url: String, body: String?): HttpResponse = withContext(Dispatchers.IO) {
        val conn = URL(resolve(url)).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) conn.sslSocketFactory = defaultSslContext.socketFactory
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null when no error body was sent; the body then becomes an empty
            // string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            HttpResponse(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    /** 解析 {"message": …, "errcode": …}；不是 JSON 对象时返回 null。 */
    fun parseErrorInfo(body: String?): ErrorInfo? = try {
        // A null body yields null from Gson, and JSON that is not an object throws; both end in
        // null here.
        val m = gson.fromJson(body, Map::class.java)
        // Gson reads JSON numbers into a Map as Double, so errcode 1001 arrives as 1001.0 and
        // toInt narrows it.
        if (m == null) null else ErrorInfo(m["message"] as? String, (m["errcode"] as? Number)?.toInt())
    } catch (e: Exception) {
        null
    }

    fun parseErrorMessage(body: String?): String? = parseErrorInfo(body)?.message

    fun parseMembershipStatusResponse(resp: HttpResponse): ApiResponse<MembershipStatus> {
        if (resp.code != 200) {
            val err = parseErrorInfo(resp.body)
            return ApiResponse(false, null, err?.message, err?.errcode)
        }
        val m = gson.fromJson(resp.body, Map::class.java)
        // Only a JSON boolean true means VIP; a missing key or the string "true" gives false.
        return ApiResponse(true, MembershipStatus(m["is_vip"] == true), null, null)
    }

    /** 读取服务端动态配置的布尔值；请求失败或没有该配置时为 false。 */
    suspend fun getBooleanDynamicConfig(key: String): Boolean = try {
        val resp = get("https://service.example/common_service/api/v1/config/get?app_key=remote_snap&key=$key")
        if (resp.code == 200) {
            // Strings count as well: "true" in any letter case gives true; other strings, numbers
            // and a missing key give false.
            when (val v = gson.fromJson(resp.body, Map::class.java)["value"]) {
                is Boolean -> v
                is String -> v.toBoolean()
                else -> false
            }
        } else false
    } catch (e: Exception) {
        // Network and parse failures are logged and become false, so callers never receive an
        // exception.
        Log.e("APIService", "getBooleanDynamicConfig($key) failed", e)
        false
    }
}
