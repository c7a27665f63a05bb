/*
 * Wraps popping the controller's back stack as a no-argument function object that returns Unit.
 */
package com.example.remote_camera.ui.navigation

import androidx.navigation.NavHostController

class PopBackStackAction(
    private val navController: NavHostController,
) : Function0<Unit> {
    override operator fun invoke() {
        navController.popBackStack()
    }
}
