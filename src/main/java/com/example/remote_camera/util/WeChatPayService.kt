/*
 * Sends WeChat Pay requests built from an Order and relays the payment outcome to one registered
 * callback; the outcome arrives later as an in-app broadcast. init stores the application context
 * and registers the broadcast receiver, and unregisterPaymentReceiver undoes that. pay checks, in
 * order, the shared handle from WeChatManager, installation and the order's payment fields. A true
 * result from pay only means the request was handed to the SDK. The receiver, the callback and the
 * context are shared state kept in this object.
 */
package com.example.remote_camera.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import com.example.remote_camera.model.Order
import com.example.remote_camera.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayReq

object WeChatPayService {

    private const val TAG = "WeChatPayService"
    private var context: Context? = null
    private var paymentReceiver: BroadcastReceiver? = null
    /**
     * Only one listener is held at a time. Setting a new one replaces the previous, and results
     * that arrive while it is null are logged and dropped.
     */
    private var paymentResultCallback: ((WeChatPaymentResult) -> Unit)? = null

    fun init(ctx: Context) {
        context = ctx.applicationContext
        registerPaymentReceiver()
    }

    private fun registerPaymentReceiver() {
        val ctx = context ?: return

        paymentReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.example.remote_camera.WECHAT_PAY_RESULT") {
                    // Missing extras fall back to -1, an empty string and false, so a bare
                    // broadcast reads as a failed payment.
                    val errCode = intent.getIntExtra(WXPayEntryActivity.EXTRA_ERR_CODE, -1)
                    val errStr = intent.getStringExtra(WXPayEntryActivity.EXTRA_ERR_STR) ?: ""
                    val isSuccessful = intent.getBooleanExtra(WXPayEntryActivity.EXTRA_IS_SUCCESSFULLY, false)

                    val result = WeChatPaymentResult(
                        errCode = errCode,
                        errStr = errStr,
                        isSuccessful = isSuccessful
                    )

                    Log.d(TAG, "Received WeChat payment result: $result")
                    paymentResultCallback?.invoke(result)
                }
            }
        }

        val filter = IntentFilter("com.example.remote_camera.WECHAT_PAY_RESULT")
        // From Android 13 the receiver is registered as not exported, so it only receives
        // broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(paymentReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(paymentReceiver, filter)
        }
    }

    fun unregisterPaymentReceiver() {
        val ctx = context ?: return
        paymentReceiver?.let {
            try {
                ctx.unregisterReceiver(it)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister payment receiver", e)
            }
        }
        // Cleared even when unregistering threw, so a later call does nothing.
        paymentReceiver = null
    }

    fun setPaymentResultCallback(callback: (WeChatPaymentResult) -> Unit) {
        paymentResultCallback = callback
    }

    fun clearPaymentResultCallback() {
        paymentResultCallback = null
    }

    /**
     * 发起微信支付
     */
    fun pay(order: Order): Boolean {
        val wxapi = WeChatManager.getWXAPI()

        // 检查微信API是否可用
        if (wxapi == null) {
            Log.e(TAG, "WXAPI is null, cannot pay")
            return false
        }

        // 检查微信是否已安装
        if (!WeChatManager.isWeChatInstalled()) {
            Log.e(TAG, "WeChat is not installed")
            return false
        }

        // 验证必要的支付参数
        if (!validateWeChatPayParams(order)) {
            Log.e(TAG, "WeChat pay params are invalid")
            return false
        }

        // 创建支付请求
        val req = PayReq().apply {
            appId = order.wxAppid!!
            partnerId = order.wxPartnerid!!
            prepayId = order.wxPrepayid!!
            packageValue = order.wxPackage!!
            nonceStr = order.wxNoncestr!!
            timeStamp = order.wxTimestamp!!
            sign = order.wxSign!!
        }

        // 发送支付请求
        val result = wxapi.sendReq(req)
        Log.d(TAG, "Send WeChat pay request: $result")
        return result
    }

    /**
     * 验证微信支付参数是否完整
     */
    private fun validateWeChatPayParams(order: Order): Boolean {
        // Only null is rejected; empty strings pass.
        return order.wxAppid != null &&
               order.wxPartnerid != null &&
               order.wxPrepayid != null &&
               order.wxPackage != null &&
               order.wxNoncestr != null &&
               order.wxTimestamp != null &&
               order.wxSign != null
    }

    /**
     * 检查微信是否已安装
     */
    fun isWeChatInstalled(): Boolean {
        return WeChatManager.isWeChatInstalled()
    }
}
