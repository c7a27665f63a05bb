/*
 * Registers a device session by posting the user id, device id, device name and OS as one JSON
 * object. The result is whatever post returns, or the Int from Log.e when an exception is caught.
 */
package com.example.remote_camera.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun APIService.registerDeviceSession(userId: String, deviceId: String, deviceName: String, os: String): Any = withContext(Dispatchers.IO) {
    try {
        val url = "https://api.service.example/common_service/api/v1/devices/register?app_key=YOUR_APP_KEY"
        val json = gson.toJson(mapOf("user_id" to userId, "device_id" to deviceId, "device_name" to deviceName, "os" to os))
        post(url, json)
    } catch (e: Exception) {
        Log.e("APIService", "registerDeviceSession failed", e)
    }
}
