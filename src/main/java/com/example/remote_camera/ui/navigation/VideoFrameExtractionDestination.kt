/*
 * Reads an optional video_uri argument from the back stack entry, parses it, and passes it to the
 * frame extraction screen along with back, membership and login callbacks. Before going to login,
 * it sets a shared flag to true so whoever holds the same state can act on it later.
 */
package com.example.remote_camera.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.videoextraction.VideoFrameExtractionScreen

/**
 * The caller owns this state object. This class only writes true to it and never resets it.
 */
class VideoFrameExtractionDestination(
    private val navController: NavHostController,
    private val shouldNavigateToMembershipAfterLogin: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val videoUriString = backStackEntry.arguments?.getString("video_uri")
        // Navigation has already decoded the argument once, so it is parsed as it is; a missing
        // argument yields a null videoUri.
        val videoUri = try {
            videoUriString?.let {
                Uri.parse(it)
            }
        } catch (e: Exception) {
            // A parse exception gives the same null uri as a missing argument, so the screen
            // handles both cases alike.
            null
        }

        VideoFrameExtractionScreen(
            videoUri = videoUri,
            onBackClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxSize(),
            onNavigateToMembership = {
                navController.navigate("membership") {
                    // launchSingleTop stops repeated taps from stacking duplicate membership
                    // entries while membership is already on top.
                    launchSingleTop = true
                }
            },
            onNavigateToLogin = {
                shouldNavigateToMembershipAfterLogin.value = true
                navController.navigate("login") {
                    launchSingleTop = true
                }
            },
        )
    }
}
