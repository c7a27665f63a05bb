/*
 * Posts the user and device ids as a JSON body to the logout endpoint on the IO dispatcher. It
 * returns whatever post returns or, after logging a failure, the Int from Log.e.
 */
package com.example.remote_camera.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun APIService.logoutDeviceSession(userId: String, deviceId: String): Any = withContext(Dispatchers.IO) {
    try {
        val url = "https://api.service.example/common_service/api/v1/devices/logout?app_key=YOUR_APP_KEY"
        val json = gson.toJson(mapOf("user_id" to userId, "device_id" to deviceId))
        post(url, json)
    } catch (e: Exception) {
        Log.e("APIService", "logoutDeviceSession failed", e)
    }
}
