package com.example.remote_camera.model

/**
 * 服务器创建的订单；wx* 字段是微信支付所需参数，非微信渠道时为 null
 */
data class Order(
    val orderNo: String,
    val productId: String,
    val amount: Double,
    val payChannel: String,
    val payStatus: Int,
    val wxAppid: String?,
    val wxPartnerid: String?,
    val wxPrepayid: String?,
    val wxPackage: String?,
    val wxNoncestr: String?,
    val wxTimestamp: String?,
    val wxSign: String?
)
