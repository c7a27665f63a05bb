/*
 * Shows the Mine screen and maps its callbacks to navigation routes. One callback instead marks
 * the shared flag, so that a later login leads on to membership.
 */
package com.example.remote_camera.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.mine.MineScreen

/**
 * Mine destination.
 */
class MineDestination(
    private val navController: NavHostController,
    private val shouldNavigateToMembershipAfterLogin: MutableState<Boolean>? = null
) {
    @Composable
    fun invoke(
        animatedContentScope: AnimatedContentScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        MineScreen(
            modifier = Modifier.fillMaxSize(),
            onNavigateToAgreement = { navController.navigate("user_agreement") },
            onNavigateToMembership = { navController.navigate("membership") },
            onNavigateToLogin = { navController.navigate("login") { launchSingleTop = true } },
            onLoginRequiredForMembership = { shouldNavigateToMembershipAfterLogin?.value = true }
        )
    }
}
