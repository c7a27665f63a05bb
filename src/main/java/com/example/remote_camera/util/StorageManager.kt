/*
 * Keeps Int and Boolean settings in SharedPreferences and mirrors each write to a server keyed by
 * device id. The put calls write locally at once and queue the pair on an unbounded channel. One
 * coroutine, started when the object first loads, drains that channel in order through upload.
 * syncFromServer goes the other way and overwrites local values with the server's. init must run
 * before any get, put or sync, because prefs is lateinit.
 */
package com.example.remote_camera.util

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 键值存储：本地 SharedPreferences 一份，服务端按设备 id 一份。
 * 写入先落本地，再按顺序上传；syncFromServer 把服务端的值写回本地（例如清除应用数据之后）。
 */
object StorageManager {
    private const val TAG = "StorageManager"
    private const val BASE = "https://service.example/common_service/api/v1/storage"

    private lateinit var prefs: SharedPreferences
    /**
     * SupervisorJob keeps this scope, and so the channel consumer, alive if another child
     * coroutine fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // 单个消费者逐条上传，同一个键的多次写入按先后到达服务端
    private val uploads = Channel<Pair<String, Any>>(Channel.UNLIMITED)

    init {
        scope.launch { for ((key, value) in uploads) upload(key, value) }
    }

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences("storage_prefs", Context.MODE_PRIVATE)
    }

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun putInt(key: String, v: Int) {
        prefs.edit().putInt(key, v).apply()
        // trySend on an unlimited channel does not suspend, so the caller never waits for the
        // network.
        uploads.trySend(key to v)
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, v: Boolean) {
        prefs.edit().putBoolean(key, v).apply()
        uploads.trySend(key to v)
    }

    private suspend fun upload(key: String, value: Any) {
        try {
            val body = APIService.gson.toJson(mapOf("device_id" to AuthManager.getDeviceId(), "key" to key, "value" to value))
            val resp = APIService.post("$BASE/set?app_key=remote_snap", body)
            // A non-200 reply is only logged; the value is not retried or re-queued.
            if (resp.code != 200) LogHelper.w(TAG, "upload $key failed: ${resp.code} ${resp.body}")
        } catch (e: Exception) {
            LogHelper.e(TAG, "upload $key failed", e)
        }
    }

    suspend fun syncFromServer() = withContext(Dispatchers.IO) {
        try {
            val deviceId = URLEncoder.encode(AuthManager.getDeviceId(), "UTF-8")
            val resp = APIService.get("$BASE/get?app_key=remote_snap&device_id=$deviceId")
            if (resp.code != 200) {
                LogHelper.w(TAG, "sync failed: ${resp.code} ${resp.body}")
                return@withContext
            }
            // Gson reads JSON numbers into a Map as Double, so they land in the Number branch, and
            // 3.0 becomes putInt 3. Strings, nulls and other types are skipped.
            val values = APIService.gson.fromJson(resp.body, Map::class.java)["values"] as? Map<*, *> ?: emptyMap<Any, Any>()
            val editor = prefs.edit()
            values.forEach { (k, v) ->
                when (v) {
                    is Boolean -> editor.putBoolean(k as String, v)
                    is Number -> editor.putInt(k as String, v.toInt())
                }
            }
            editor.apply()
        } catch (e: Exception) {
            LogHelper.e(TAG, "syncFromServer failed", e)
        }
    }
}
