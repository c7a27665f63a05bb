/*
 * Shows the email login screen and decides where to go once login completes: the membership screen
 * if the shared flag is set, otherwise back. The flag is a MutableState passed in from outside, so
 * another screen can set it before login starts and this one consumes it.
 */
package com.example.remote_camera.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.mine.EmailLoginScreen

/**
 * Email login destination.
 */
class EmailLoginDestination(
    private val navController: NavHostController,
    private val shouldNavigateToMembershipAfterLogin: MutableState<Boolean>
) {
    @Composable
    fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        EmailLoginScreen(
            onBack = { navController.popBackStack() },
            onLoginComplete = {
                if (shouldNavigateToMembershipAfterLogin.value) {
                    // Cleared first so that a later login with no membership request pops back
                    // instead.
                    shouldNavigateToMembershipAfterLogin.value = false
                    navController.navigate("membership") {
                        popUpTo("login") { inclusive = true }
                        launchSingleTop = true
                    }
                } else {
                    navController.popBackStack()
                }
            }
        )
    }
}
