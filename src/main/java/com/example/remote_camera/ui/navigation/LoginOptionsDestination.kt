/*
 * Shows the login choices and wires each one to going back, WeChat, email, or a toast when WeChat
 * is missing. A receiver for the WeChat result is remembered across recompositions. It is
 * registered through a DisposableEffect keyed on Unit, so it is set up once when the screen enters
 * composition and released by the effect's disposal when the screen leaves.
 */
package com.example.remote_camera.ui.navigation

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.R
import com.example.remote_camera.ui.mine.LoginOptionsScreen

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
        // Used both for registering the receiver and for showing the toast.
        val context = LocalContext.current
        // The receiver is handed this scope, and coroutines launched in it are cancelled once the
        // screen leaves composition.
        val scope = rememberCoroutineScope()
    
        // Receives the WeChat authorization result and exchanges the code for a login
        val receiver = remember { WeChatLoginReceiver(scope, navController, shouldNavigateToMembershipAfterLogin) }
        // Listens only while this screen is composed.
        DisposableEffect(Unit, RegisterWeChatLoginReceiver(context, receiver))
    
        LoginOptionsScreen(
            onDismiss = NavigateBack(navController),
            onWeChatLoginClick = LoginWithWeChat,
            onEmailLoginClick = NavigateToEmailLogin(navController),
            onWeChatNotInstalled = { Toast.makeText(context, R.string.wechat_not_installed, Toast.LENGTH_SHORT).show() }
        )
    }
}
