/*
 * Serves as a DisposableEffect body. When the effect starts, it registers the given receiver for
 * the WECHAT_LOGIN_RESULT broadcast action. It unregisters the receiver when the effect leaves
 * composition or its keys change, so each registration is paired with one removal.
 */
package com.example.remote_camera.ui.navigation

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class RegisterWeChatLoginReceiver(
    private val loginContext: Context,
    private val weChatLoginReceiver: WeChatLoginReceiver
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val filter = IntentFilter("com.example.remote_camera.WECHAT_LOGIN_RESULT")
        // From Android 13 (API 33) the flagged overload is used, and RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            loginContext.registerReceiver(
                weChatLoginReceiver,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            loginContext.registerReceiver(weChatLoginReceiver, filter)
        }
        
        return scope.onDispose {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and any exception here is swallowed so disposal cannot crash.
            try {
                loginContext.unregisterReceiver(weChatLoginReceiver)
            } catch (e: Exception) {
                // Ignore if not registered
            }
        }
    }
}
