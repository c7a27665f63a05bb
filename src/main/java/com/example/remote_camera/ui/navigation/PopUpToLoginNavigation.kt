/*
 * Builds navigation options that remove "login" and everything above it, including login itself,
 * so back cannot return there.
 */
package com.example.remote_camera.ui.navigation

import androidx.navigation.NavOptionsBuilder

internal object PopUpToLoginNavigation : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        builder.popUpTo("login") { inclusive = true }
        builder.launchSingleTop = true
    }
}
