package com.example.remote_camera.ui.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.remote_camera.R
import com.example.remote_camera.util.AuthManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the WeChat authorization result (sent by WXEntryActivity) and exchanges the code for a
 * login; a failure is shown to the user.
 */
internal class WeChatLoginReceiver(
    private val scope: CoroutineScope,
    private val navController: NavHostController,
    private val shouldNavigateToMembershipAfterLogin: MutableState<Boolean>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        if (intent == null) return
        if (intent.action == "com.example.remote_camera.WECHAT_LOGIN_RESULT") {
            val success = intent.getBooleanExtra("success", false)
            val code = intent.getStringExtra("code")
            var error = intent.getStringExtra("error")
            // onReceive must return quickly, so the login exchange runs in the
            // composition's scope (on the main thread, where navigation must happen), which is
            // cancelled once this destination leaves composition.
            scope.launch(Dispatchers.Main) {
                if (ctx != null && success && code != null) {
                    try {
                        val resp = AuthManager.weChatLogin(code)
                        if (resp.success) {
                            if (shouldNavigateToMembershipAfterLogin.value) {
                                // Cleared before navigating so a later login returns
                                // normally instead of reopening membership.
                                shouldNavigateToMembershipAfterLogin.value = false
                                // Removes the "login" route and everything above it,
                                // so Back from membership skips the login screens.
                                navController.navigate("membership", PopUpToLoginNavigation)
                            } else {
                                // With no pending membership request, the user returns
                                // to the screen that opened login.
                                navController.popBackStack()
                            }
                            return@launch
                        }
                        error = resp.message
                    } catch (e: Exception) {
                        error = e.message
                    }
                }
                // A failed authorization, a missing code or an unsuccessful response
                // leaves the user on this screen, told why.
                if (ctx != null) Toast.makeText(ctx, error ?: ctx.getString(R.string.wechat_login_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
