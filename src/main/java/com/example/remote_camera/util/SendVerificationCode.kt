/*
 * Asks the server to email a verification code through a bodyless POST, and reports only success
 * or an error message.
 */
package com.example.remote_camera.util

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun APIService.sendVerificationCode(email: String): APIService.SendCodeResult = withContext(Dispatchers.IO) {
    try {
        // The email goes in the query string, so it is URL-encoded.
        val encodedEmail = URLEncoder.encode(email, "UTF-8")
        val url = "https://api.service.example/common_service/api/v1/auth/send-code?app_key=YOUR_APP_KEY&email=$encodedEmail"
        val response = post(url, null)

        if (response.code == 200) {
            APIService.SendCodeResult(success = true, error = null)
        } else {
            // Any non-200 status counts as failure, with the message taken from parseErrorMessage
            // of the response body.
            APIService.SendCodeResult(success = false, error = parseErrorMessage(response.body))
        }
    } catch (e: Exception) {
        Log.e("APIService", "sendVerificationCode failed", e)
        // Network or parsing exceptions surface as their message, which may be null.
        APIService.SendCodeResult(success = false, error = e.message)
    }
}
