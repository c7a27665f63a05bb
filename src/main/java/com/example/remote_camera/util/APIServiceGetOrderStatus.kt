/*
 * Queries an order's status by order number and returns the decoded JSON fields as a raw map for
 * callers to read. Non-200 replies and exceptions yield a failed ApiResponse.
 */
package com.example.remote_camera.util

import android.util.Log

internal suspend fun APIService.getOrderStatus(orderNo: String): APIService.ApiResponse<Map<String, Any>> {
    return try {
        val url = "https://service.example/common_service/api/v1/orders/status?app_key=remote_snap&order_no=$orderNo"
        val resp = get(url)
        if (resp.code == 200) {
            @Suppress("UNCHECKED_CAST")
            val parsed = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>
            // 兼容两种返回格式：顶层字段，或 order 对象内
            val orderObj = parsed["order"] as? Map<String, Any>
            // If "order" is absent or not an object, the whole top-level map is returned as the
            // data.
            val data = orderObj ?: parsed
            APIService.ApiResponse(true, data, null, null)
        } else {
            val parsed = parseErrorInfo(resp.body)
            APIService.ApiResponse(false, null, parsed?.message, parsed?.errcode)
        }
    } catch (e: Exception) {
        Log.e("APIService", "getOrderStatus failed", e)
        APIService.ApiResponse(false, null, e.message, null)
    }
}
