/*
 * Opens the "email_login" route, and launchSingleTop stops a repeat tap from stacking a second
 * copy while it is on top.
 */
package com.example.remote_camera.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToEmailLogin(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("email_login") {
            launchSingleTop = true
        }
    }
}
