/*
 * Wraps the fill light screen as a navigation destination whose only callback pops the shared
 * controller's back stack.
 */
package com.example.remote_camera.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.filllight.FillLightScreen

class FillLightDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The scope and back stack entry are not read here, because the screen needs no route
        // arguments.
        FillLightScreen(
            onBackClick = { navController.popBackStack() },
        )
    }
}
