/*
 * A Compose disposable result that unregisters the held broadcast receiver from the held context.
 */
package com.example.remote_camera.ui.mine

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/**
 * 离开组合时注销微信登录广播接收器，忽略注销时的异常。
 */
internal class WeChatLoginReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch absorbs.
            context.unregisterReceiver(receiver)
        } catch (_: Exception) { }
    }
}
