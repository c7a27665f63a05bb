/*
 * Wraps popBackStack as a callback and discards its Boolean result, which says whether anything
 * was popped.
 */
package com.example.remote_camera.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
