/*
 * Fetches the sessions registered for a user and maps each entry of the response's "devices" array
 * to a DeviceSessionItem. A non-200 status or any exception yields an empty list rather than an
 * error.
 */
package com.example.remote_camera.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun APIService.listDeviceSessions(userId: String): List<APIService.DeviceSessionItem> = withContext(Dispatchers.IO) {
    try {
        val url = "https://api.service.example/common_service/api/v1/devices/list?app_key=YOUR_APP_KEY&user_id=$userId"
        val response = get(url)
        if (response.code == 200) {
            @Suppress("UNCHECKED_CAST")
            val data = gson.fromJson(response.body, Map::class.java) as Map<String, Any?>
            // A missing or non-list "devices" field gives an empty list.
            val devices = data["devices"] as? List<*> ?: emptyList<Any>()
            devices.mapNotNull { item ->
                val map = item as Map<*, *>
                // Entries without a string device_id are dropped, and other missing fields default
                // to "".
                val deviceId = map["device_id"] as? String ?: return@mapNotNull null
                APIService.DeviceSessionItem(
                    deviceId = deviceId,
                    deviceName = map["device_name"] as? String ?: "",
                    os = map["os"] as? String ?: "",
                    createdAt = map["created_at"] as? String ?: ""
                )
            }
        } else emptyList()
    } catch (e: Exception) {
        Log.e("APIService", "listDeviceSessions failed", e)
        emptyList()
    }
}
