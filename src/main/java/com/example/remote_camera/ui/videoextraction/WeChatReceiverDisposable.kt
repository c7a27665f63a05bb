/*
 * Result for a Compose DisposableEffect that unregisters a broadcast receiver when the effect
 * leaves composition. Errors, such as the IllegalArgumentException from unregistering a receiver
 * that is not registered, are swallowed.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class WeChatReceiverDisposable(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // 忽略异常
        }
    }
}
