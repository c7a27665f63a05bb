/*
 * Carries one WeChat Pay outcome; getMessage uses errStr only for codes other than 0, -1 and -2.
 */
package com.example.remote_camera.util

data class WeChatPaymentResult(
    val errCode: Int,
    val errStr: String,
    val isSuccessful: Boolean
) {
    /**
     * 获取支付结果消息
     */
    fun getMessage(): String {
        return when (errCode) {
            0 -> "支付成功"
            -1 -> "支付失败"
            -2 -> "用户取消"
            else -> errStr.takeIf { it.isNotEmpty() } ?: "支付异常"
        }
    }
}
