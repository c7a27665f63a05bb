/*
 * Reads the JVM http.proxyHost property in a coroutine on the given scope. When it is non-blank,
 * it logs the host and port and shows a long Toast; an unset or blank host does nothing.
 */
package com.example.remote_camera.util

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 代理检查：设置了 HTTP 代理时提醒用户（网络请求可能失败）。
 */
object ProxyChecker {
    fun checkProxy(activity: Context, scope: CoroutineScope) {
        scope.launch {
            val host = System.getProperty("http.proxyHost")
            if (!host.isNullOrBlank()) {
                LogHelper.w("ProxyChecker", "HTTP proxy set: $host:${System.getProperty("http.proxyPort")}")
                Toast.makeText(activity, "检测到网络代理，可能影响登录和购买，请关闭代理后重试", Toast.LENGTH_LONG).show()
            }
        }
    }
}
