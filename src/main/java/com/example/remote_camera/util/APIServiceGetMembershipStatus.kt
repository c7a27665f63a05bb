/*
 * Requests a user's membership status and hands the raw reply to parseMembershipStatusResponse.
 * Only thrown exceptions are turned into a failed ApiResponse here.
 */
package com.example.remote_camera.util

import android.util.Log

internal suspend fun APIService.getMembershipStatus(
    userId: String
): APIService.ApiResponse<APIService.MembershipStatus> {
    return try {
        val url = "https://service.example/common_service/api/v1/membership/status" +
            "?app_key=remote_snap&user_id=$userId"
        val resp = get(url)
        parseMembershipStatusResponse(resp)
    } catch (e: Exception) {
        Log.e("APIService", "getMembershipStatus failed", e)
        APIService.ApiResponse(false, null, e.message, null)
    }
}
