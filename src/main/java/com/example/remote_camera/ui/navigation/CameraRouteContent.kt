/*
 * Supplies the composable body for the camera route. It shows CameraScreen at full size and turns
 * its three feature callbacks into navigations to "video_selector", "fill_light" and
 * "photo_cleaner_range_selection".
 */
package com.example.remote_camera.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.camera.CameraScreen

internal class CameraRouteContent(private val navController: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each callback pushes its route with default options on top of the camera entry, so
        // popping it returns here.
        CameraScreen(
            onVideoFrameExtractionClick = { navController.navigate("video_selector") },
            onFillLightClick = { navController.navigate("fill_light") },
            onPhotoCleanupClick = { navController.navigate("photo_cleaner_range_selection") },
            modifier = Modifier.fillMaxSize()
        )
    }
}
