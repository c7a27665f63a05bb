/*
 * Creates a payment order by posting the user, product and pay channel as a JSON body and turning
 * the reply into an Order. The reply's fields are read either from a nested "order" object or from
 * the top level. Missing fields fall back to the request's own values, to empty or to zero.
 * Non-200 replies and thrown exceptions both end as a failed ApiResponse instead of propagating.
 */
package com.example.remote_camera.util

import android.util.Log
import com.example.remote_camera.model.Order

internal suspend fun APIService.createOrder(userId: String, productId: String, payChannel: String): APIService.ApiResponse<Order> {
    return try {
        val url = "https://service.example/common_service/api/v1/orders/create?app_key=remote_snap"
        val req = mapOf("user_id" to userId, "product_id" to productId, "pay_channel" to payChannel)
        val jsonBody = gson.toJson(req)
        val resp = post(url, jsonBody)
        if (resp.code == 200) {
            val m = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>
            // Uses the nested order object when there is one, otherwise reads every field from the
            // top-level map.
            val orderMap = (m["order"] as? Map<*, *>) ?: m
            val orderNo = orderMap["order_no"] as? String ?: ""
            val pid = orderMap["product_id"] as? String ?: productId
            // Gson decodes JSON numbers as Double, but the amount may also arrive as a string:
            // "12.5" gives 12.5, while an absent or unparsable value gives 0.0.
            val amount = when (val a = orderMap["amount"]) {
                is Number -> a.toDouble()
                is String -> a.toDoubleOrNull() ?: 0.0
                else -> 0.0
            }
            val pc = orderMap["pay_channel"] as? String ?: payChannel
            // The same coercion applies to the status: Gson's 1.0 becomes 1, and "abc" or a
            // missing value becomes 0.
            val ps = when (val s = orderMap["pay_status"]) {
                is Number -> s.toInt()
                is String -> s.toIntOrNull() ?: 0
                else -> 0
            }
            val order = Order(
                orderNo = orderNo,
                productId = pid,
                amount = amount,
                payChannel = pc,
                payStatus = ps,
                wxAppid = orderMap["wx_appid"] as? String,
                wxPartnerid = orderMap["wx_partnerid"] as? String,
                wxPrepayid = orderMap["wx_prepayid"] as? String,
                wxPackage = orderMap["wx_package"] as? String,
                wxNoncestr = orderMap["wx_noncestr"] as? String,
                wxTimestamp = orderMap["wx_timestamp"] as? String,
                wxSign = orderMap["wx_sign"] as? String,
            )
            APIService.ApiResponse(true, order, null, null)
        } else {
            val parsed = parseErrorInfo(resp.body)
            APIService.ApiResponse(false, null, parsed?.message, parsed?.errcode)
        }
    } catch (e: Exception) {
        Log.e("APIService", "createOrder failed", e)
        APIService.ApiResponse(false, null, e.message, null)
    }
}
