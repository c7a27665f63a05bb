/*
 * Receives callback intents from the WeChat SDK and rebroadcasts each login or payment outcome as
 * a broadcast limited to this app. onCreate and onNewIntent both pass the incoming intent to the
 * IWXAPI obtained from WeChatManager, which calls back onReq or onResp. onResp sends the response
 * to the auth or pay handler based on its type. Each handler maps the SDK error code to a result
 * intent carrying a success flag, an auth code or numeric error code, and a message. The activity
 * finishes at the end of every onResp call.
 */
package com.example.remote_camera.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.example.remote_camera.util.WeChatManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调Activity
 * 
 * 用于接收微信授权回调和支付回调，并以广播形式通知结果
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set in onCreate. If WeChatManager returns null, the safe calls skip handleIntent, so neither
     * onReq nor onResp runs.
     */
    private var wxApi: IWXAPI? = null

    companion object {
        /**
         * Receivers must register for these two actions. The EXTRA_ keys below are the extras read
         * from the result intents; EXTRA_CODE appears only on login results and EXTRA_ERR_CODE
         * only on pay results.
         */
        const val ACTION_WECHAT_LOGIN_RESULT = "com.example.remote_camera.WECHAT_LOGIN_RESULT"
        const val ACTION_WECHAT_PAY_RESULT = "com.example.remote_camera.WECHAT_PAY_RESULT"
        const val EXTRA_SUCCESS = "success"
        const val EXTRA_CODE = "code"
        const val EXTRA_ERROR = "error"
        const val EXTRA_ERR_CODE = "errCode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 获取微信API实例
        wxApi = WeChatManager.getWXAPI()
        
        // 处理回调
        wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return the latest callback when an existing instance is
        // reused, not the intent that first created it.
        setIntent(intent)
        wxApi?.handleIntent(intent, this)
    }

    /**
     * 收到微信请求时的回调
     */
    override fun onReq(req: BaseReq?) {
        Log.d("WXEntryActivity", "onReq: ${req?.type}")
    }

    /**
     * 收到微信响应（授权/支付）时的回调
     * 
     * 1 : 授权登录
     * 5 : 支付
     */
    override fun onResp(resp: BaseResp?) {
        Log.d("WXEntryActivity", "onResp: ${resp?.type}, errCode: ${resp?.errCode}")

        // A null response or any type other than 1 or 5 sends no broadcast, but finish() below
        // still runs.
        when (resp?.type) {
            // 授权登录响应
            1 -> {
                // The safe cast yields null if the object is not a SendAuth.Resp.
                // handleAuthResponse then broadcasts a failure result instead of throwing.
                handleAuthResponse(resp as? SendAuth.Resp)
            }
            
            // 支付响应
            5 -> {
                handlePayResponse(resp as? PayResp)
            }
        }

        // 处理完成后关闭Activity
        finish()
    }

    /**
     * 处理授权登录响应
     * 
     * errCode：0 用户同意，-4 用户拒绝授权，-2 用户取消，其他为失败
     */
    private fun handleAuthResponse(resp: SendAuth.Resp?) {
        if (resp == null) {
            Log.e("WXEntryActivity", "Auth response is null")
            sendBroadcast(createResultIntent(false, null, "微信授权响应为空"))
            return
        }

        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // 用户同意授权，获取code
                val code = resp.code
                Log.d("WXEntryActivity", "WeChat auth success")
                
                // 发送广播通知登录成功（包含code）
                sendBroadcast(createResultIntent(true, code, null))
            }
            
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户取消
                Log.d("WXEntryActivity", "WeChat auth cancelled by user")
                sendBroadcast(createResultIntent(false, null, "用户取消微信登录"))
            }
            
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                // 用户拒绝授权
                Log.d("WXEntryActivity", "WeChat auth denied by user")
                sendBroadcast(createResultIntent(false, null, "用户拒绝微信授权"))
            }
            
            else -> {
                // 其他错误
                Log.e("WXEntryActivity", "WeChat auth failed, errCode: ${resp.errCode}")
                sendBroadcast(createResultIntent(false, null, "微信登录失败，错误码: ${resp.errCode}"))
            }
        }
    }

    /**
     * 处理支付响应
     * 
     * errCode：0 成功，-2 用户取消，其他为失败
     */
    private fun handlePayResponse(resp: PayResp?) {
        if (resp == null) {
            Log.e("WXEntryActivity", "Pay response is null")
            // A missing response is reported with errCode -1 in the pay result intent.
            sendBroadcast(createPayResultIntent(false, -1, "微信支付响应为空"))
            return
        }

        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // 支付成功
                Log.d("WXEntryActivity", "WeChat pay success")
                // Success and cancel send the fixed values 0 and -2. The fallback branch forwards
                // the SDK's own errCode.
                sendBroadcast(createPayResultIntent(true, 0, null))
            }
            
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                // 用户取消支付
                Log.d("WXEntryActivity", "WeChat pay cancelled by user")
                sendBroadcast(createPayResultIntent(false, -2, "用户取消支付"))
            }
            
            else -> {
                // 支付失败
                Log.e("WXEntryActivity", "WeChat pay failed, errCode: ${resp.errCode}")
                sendBroadcast(createPayResultIntent(false, resp.errCode, "微信支付失败，错误码: ${resp.errCode}"))
            }
        }
    }

    private fun createResultIntent(success: Boolean, code: String?, error: String?): Intent {
        return Intent(ACTION_WECHAT_LOGIN_RESULT).apply {
            // setPackage limits delivery to receivers in this app's package, so other apps do not
            // receive the auth code.
            setPackage(packageName)
            putExtra(EXTRA_SUCCESS, success)
            putExtra(EXTRA_CODE, code)
            putExtra(EXTRA_ERROR, error)
        }
    }

    /**
     * Mirrors createResultIntent, but puts the numeric error code under EXTRA_ERR_CODE instead of
     * an auth code.
     */
    private fun createPayResultIntent(success: Boolean, errCode: Int, error: String?): Intent {
        return Intent(ACTION_WECHAT_PAY_RESULT).apply {
            setPackage(packageName)
            putExtra(EXTRA_SUCCESS, success)
            putExtra(EXTRA_ERR_CODE, errCode)
            putExtra(EXTRA_ERROR, error)
        }
    }
}
