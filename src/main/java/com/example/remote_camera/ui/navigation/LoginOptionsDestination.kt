package com.example.remote_camera.ui.navigation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.mine.LoginOptionsScreen
import com.example.remote_camera.util.AuthManager
import kotlinx.coroutines.launch

/**
 * Login options (selection) destination.
 */
class LoginOptionsDestination(
    private val navController: NavHostController,
    private val shouldNavigateToMembershipAfterLogin: MutableState<Boolean>
) {
    @Composable
    fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
    
        // Receives the WeChat authorization result and exchanges the code for a login
        val receiver = remember {
            object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent == null) return
                    if (intent.action == "com.example.remote_camera.WECHAT_LOGIN_RESULT") {
                        val success = intent.getBooleanExtra("success", false)
                        val code = intent.getStringExtra("code")
                        // onReceive must return quickly, so the login exchange runs in the
                        // composition's scope, which is cancelled once this destination leaves
                        // composition.
                        scope.launch {
                            // A failed authorization, a missing code or an unsuccessful response
                            // leaves the user on this screen.
                            if (ctx != null && success && code != null) {
                                try {
                                    val resp = AuthManager.weChatLogin(code)
                                    if (resp.success) {
                                        if (shouldNavigateToMembershipAfterLogin.value) {
                                            // Cleared before navigating so a later login returns
                                            // normally instead of reopening membership.
                                            shouldNavigateToMembershipAfterLogin.value = false
                                            navController.navigate("membership") {
                                                // Removes the "login" route and everything above it,
                                                // so Back from membership skips the login screens.
                                                popUpTo("login") { inclusive = true }
                                                launchSingleTop = true
                                            }
                                        } else {
                                            // With no pending membership request, the user returns
                                            // to the screen that opened login.
                                            navController.popBackStack()
                                        }
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
            }
        }
    
        DisposableEffect(Unit) {
            val filter = IntentFilter("com.example.remote_camera.WECHAT_LOGIN_RESULT")
            // Not exported: only broadcasts sent from within this app reach the receiver.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            // The receiver is remembered, so this unregisters the same instance that was
            // registered; it listens only while this screen is composed.
            onDispose { context.unregisterReceiver(receiver) }
        }
    
        LoginOptionsScreen(
            onPhonePasswordClick = { navController.navigate("phone_login") },
            onWeChatClick = { },
            onEmailClick = { navController.navigate("email_login") },
            onRegisterClick = { }
        )
    }
}
