/*
 * Supplies the body of a DisposableEffect that, on disposal, clears the WeChat payment result
 * callback and then unregisters the payment receiver, so neither outlives the screen.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.example.remote_camera.util.WeChatPayService

object MembershipScreenDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return scope.onDispose {
            WeChatPayService.clearPaymentResultCallback()
            WeChatPayService.unregisterPaymentReceiver()
        }
    }
}
