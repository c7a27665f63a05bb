/*
 * Fetches the product list and maps each entry to a Product, coercing type and amount from either
 * numbers or numeric strings and defaulting them to 0. Non-200 replies and exceptions yield a
 * failed ApiResponse.
 */
package com.example.remote_camera.util

import android.util.Log
import com.example.remote_camera.model.Product

internal suspend fun APIService.fetchProducts(): APIService.ApiResponse<List<Product>> {
    return try {
        val url = "https://service.example/common_service/api/v1/products/list?app_key=remote_snap"
        val resp = get(url)
        if (resp.code == 200) {
            val obj = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>
            // A missing or non-list products field gives an empty list that is still reported as
            // success.
            val list = obj["products"] as? List<*> ?: emptyList<Any?>()
            val products = list.mapNotNull { item ->
                val m = item as Map<*, *>
                // Entries without a string product_id are dropped instead of failing the whole
                // list.
                val pid = m["product_id"] as? String ?: return@mapNotNull null
                val ptype = when (val p = m["product_type"]) {
                    is Number -> p.toInt()
                    is String -> p.toIntOrNull() ?: 0
                    else -> 0
                }
                val amount = when (val a = m["amount"]) {
                    is Number -> a.toDouble()
                    is String -> a.toDoubleOrNull() ?: 0.0
                    else -> 0.0
                }
                Product(productId = pid, productType = ptype, amount = amount)
            }
            APIService.ApiResponse(true, products, null, null)
        } else {
            val parsed = parseErrorInfo(resp.body)
            APIService.ApiResponse(false, null, parsed?.message, parsed?.errcode)
        }
    } catch (e: Exception) {
        Log.e("APIService", "fetchProducts failed", e)
        APIService.ApiResponse(false, null, e.message, null)
    }
}
