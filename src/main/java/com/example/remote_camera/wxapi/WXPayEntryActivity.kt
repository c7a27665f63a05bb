/*
 * Adds nothing to WXEntryActivity's handling; the companion only re-exposes its extra keys under
 * payment names, so both classes use identical keys.
 */
package com.example.remote_camera.wxapi

/**
 * 微信支付回调Activity
 *
 * 微信把支付结果交给这个固定类名；处理方式与 WXEntryActivity 相同（handleIntent 后广播
 * WECHAT_PAY_RESULT），广播的键与 WeChatPayService 读取的键一致。
 */
class WXPayEntryActivity : WXEntryActivity() {
    companion object {
        const val EXTRA_ERR_CODE = WXEntryActivity.EXTRA_ERR_CODE
        const val EXTRA_ERR_STR = WXEntryActivity.EXTRA_ERROR
        const val EXTRA_IS_SUCCESSFULLY = WXEntryActivity.EXTRA_SUCCESS
    }
}
