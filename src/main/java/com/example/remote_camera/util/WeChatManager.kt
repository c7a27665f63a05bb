/*
 * Holds one WeChat SDK handle for the app and wraps install checks and the login request around
 * it. init must run first: it stores the application context, creates and registers the API
 * handle, and logs both install checks. The other methods read these shared fields and return
 * false when they are unset. isWeChatInstalled trusts the SDK check first and falls back to
 * PackageManager, re-running init if the handle is missing. login chains both checks before
 * sending an auth request, and WeChatPayService reaches the same handle through getWXAPI.
 */
package com.example.remote_camera.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object WeChatManager {
    private const val TAG = "WeChatManager"
    // 微信AppID
    private const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
    // 微信包名
    private const val WX_PACKAGE_NAME = "com.tencent.mm"

    private var wxApi: IWXAPI? = null
    /**
     * Keeps the application context rather than the caller's, so this long-lived object does not
     * hold on to an Activity.
     */
    private var context: Context? = null

    fun init(ctx: Context): Boolean {
        context = ctx.applicationContext
        // 创建WXAPI实例
        wxApi = WXAPIFactory.createWXAPI(ctx, WX_APP_ID, true)
        // 注册到微信
        val registered = wxApi?.registerApp(WX_APP_ID) ?: false
        Log.d(TAG, "WeChat SDK initialized: $registered")
        Log.d(TAG, "WeChat installed (PackageManager): ${isWeChatInstalledByPackageManager(ctx)}")
        Log.d(TAG, "WeChat installed (SDK): ${wxApi?.isWXAppInstalled == true}")
        return registered
    }

    /**
     * 使用PackageManager检查微信是否安装
     * 注意：Android 11+需要配置<queries>元素
     */
    private fun isWeChatInstalledByPackageManager(ctx: Context): Boolean {
        // Any lookup that does not throw means the package is installed and visible.
        // NameNotFoundException means it is absent, and other errors are logged and also read as
        // absent.
        return try {
            val pm = ctx.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 的可见性由清单中的 <queries> 决定，无需额外 flag
                pm.getPackageInfo(WX_PACKAGE_NAME, 0)
            } else {
                // Android 10及以下
                pm.getPackageInfo(WX_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            Log.e(TAG, "Error checking WeChat installation", e)
            false
        }
    }

    /**
     * 检查微信是否已安装
     */
    fun isWeChatInstalled(): Boolean {
        val ctx = context ?: run {
            Log.w(TAG, "Context is null, cannot check WeChat installation")
            return false
        }

        // 优先使用SDK检查
        if (wxApi?.isWXAppInstalled == true) {
            Log.d(TAG, "WeChat installed (SDK check)")
            return true
        }

        // SDK检查为false时，再用PackageManager检查
        val packageManagerResult = isWeChatInstalledByPackageManager(ctx)

        // The fallback result is returned even when the SDK still reports false, so
        // isWeChatInstalled can be true while isWeChatSupported is false.
        if (packageManagerResult) {
            Log.d(TAG, "WeChat installed (PackageManager check), but SDK returned false")
            // wxApi为空时需要重新初始化
            if (wxApi == null) {
                Log.w(TAG, "WXAPI is null, reinitializing...")
                init(ctx)
            }
        } else {
            Log.d(TAG, "WeChat not installed (both checks)")
        }

        return packageManagerResult
    }

    /**
     * 检查微信是否支持登录等操作
     */
    fun isWeChatSupported(): Boolean {
        // Uses only the SDK check, with no PackageManager fallback, unlike isWeChatInstalled.
        return wxApi?.isWXAppInstalled == true
    }


    /**
     * 微信登录
     * 发送微信登录授权请求
     */
    fun login(): Boolean {
        val wxapi = wxApi ?: return false

        // 检查微信是否已安装
        if (!isWeChatInstalled()) {
            Log.e(TAG, "WeChat is not installed")
            return false
        }

        // 检查微信是否支持登录
        if (!isWeChatSupported()) {
            Log.e(TAG, "WeChat SDK is not supported")
            return false
        }

        // 创建登录请求
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo" // 获取用户基本信息
            state = "wechat_sdk_demo_test" // 自定义state参数
        }

        // 发送登录请求
        val result = wxapi.sendReq(req)
        Log.d(TAG, "Send WeChat login request: $result")
        return result
    }

    /**
     * 获取微信API实例
     */
    fun getWXAPI(): IWXAPI? = wxApi
}
