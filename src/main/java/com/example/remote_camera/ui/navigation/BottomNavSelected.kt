/*
 * Maps a bottom-navigation tab index to a route switch: 0 goes to "camera", 1 to "mine", and any
 * other index does nothing. Each switch first pops back to the graph's start destination and saves
 * the state of what it removes.
 */
package com.example.remote_camera.ui.navigation

import androidx.navigation.NavHostController

internal class BottomNavSelected(private val currentRoute: String?, private val navController: NavHostController) : (Int) -> Unit {
    override fun invoke(index: Int) {
        when (index) {
            0 -> {
                // Navigation is skipped when the tab's route is already the current one.
                if (currentRoute != "camera") {
                    navController.navigate("camera") {
                        // saveState here and restoreState below bring back a tab's saved stack
                        // when it is reselected, and launchSingleTop prevents a duplicate top
                        // entry.
                        popUpTo(navController.graph.startDestinationId) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
            1 -> {
                if (currentRoute != "mine") {
                    navController.navigate("mine") {
                        popUpTo(navController.graph.startDestinationId) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
        }
    }
}
