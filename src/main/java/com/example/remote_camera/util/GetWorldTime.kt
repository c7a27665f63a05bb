/*
 * Fetches the current local and UTC times for a timezone on the IO dispatcher and returns them as
 * epoch milliseconds in a WorldTimeResult. It returns null for a non-200 status, a missing or
 * unparseable field, or any thrown exception.
 */
package com.example.remote_camera.util

import android.util.Log
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun APIService.getWorldTime(timezone: String): APIService.WorldTimeResult? = withContext(Dispatchers.IO) {
    try {
        // The timezone is URL-encoded, so a name containing "/" or "+" arrives as a single query
        // value.
        val url = "https://api.service.example/common_service/api/v1/utils/worldtime?timezone=${URLEncoder.encode(timezone, "UTF-8")}"
        val response = get(url)

        if (response.code == 200) {
            val data = gson.fromJson(response.body, Map::class.java)
            val localTimeStr = data["local_time"] as? String
            val utcTimeStr = data["utc_time"] as? String

            if (localTimeStr != null && utcTimeStr != null) {
                // Both strings must match this pattern. Both are parsed in the device's default
                // timezone, so the two epoch values use the same zone.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val localTime = dateFormat.parse(localTimeStr)
                // The UTC time is only parsed once the local time parsed successfully
                val utcTime = if (localTime != null) dateFormat.parse(utcTimeStr) else null

                if (localTime != null && utcTime != null) {
                    APIService.WorldTimeResult(
                        localTime = localTime.time,
                        utcTime = utcTime.time
                    )
                } else null
            } else null
        } else null
    } catch (e: Exception) {
        Log.e("APIService", "getWorldTime failed", e)
        null
    }
}
