/*
 * Checks an emailed verification code and, on success, returns the user id from the server.
 * Failures carry an error message and, for non-200 responses, the server's errcode. The request
 * runs on the IO dispatcher with every parameter in the query string.
 */
package com.example.remote_camera.util

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun APIService.verifyEmail(email: String, code: String, deviceId: String?): APIService.VerifyResult = withContext(Dispatchers.IO) {
    try {
        val encodedEmail = URLEncoder.encode(email, "UTF-8")
        // Only the email is URL-encoded; the code and device id are appended as given.
        var url = "https://api.service.example/common_service/api/v1/auth/verify-email?app_key=YOUR_APP_KEY&email=$encodedEmail&code=$code"
        // The device_id parameter is left out when deviceId is null.
        if (deviceId != null) url += "&device_id=$deviceId"
        val response = post(url, null)

        if (response.code == 200) {
            val data = gson.fromJson(response.body, Map::class.java)
            // user_id is accepted either at the top level or nested under "data". A 200 with
            // neither gives a failed result with "Invalid user data".
            val userId = data["user_id"] as? String
                ?: (data["data"] as? Map<*, *>)?.get("user_id") as? String

            if (userId != null) {
                APIService.VerifyResult(success = true, userId = userId, error = null)
            } else {
                APIService.VerifyResult(success = false, userId = null, error = "Invalid user data")
            }
        } else {
            // parseErrorInfo may return null, in which case both the error and the code are null.
            val errorInfo = parseErrorInfo(response.body)
            APIService.VerifyResult(
                success = false,
                userId = null,
                error = errorInfo?.message,
                code = errorInfo?.errcode
            )
        }
    } catch (e: Exception) {
        Log.e("APIService", "verifyEmail failed", e)
        APIService.VerifyResult(success = false, userId = null, error = e.message)
    }
}
