/*
 * Shows the range selection screen and turns each filter it returns into a photo_cleaner route,
 * with the filter id as a query argument. Back clicks pop the stack.
 */
package com.example.remote_camera.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.photocleaner.PhotoCleanerRangeSelectionScreen
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class PhotoCleanerRangeDestination(
    private val navController: NavHostController,
) {
    /**
     * The host supplies the scope and entry, but neither is read. Data moves forward only through
     * the navigate string, so the receiving destination must parse photo_cleaner_filter from its
     * own arguments.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // filter.getId() is percent-encoded so "&", "=" or spaces cannot cut the photo_cleaner_filter
        // value short; an id "a b" travels as "a+b".
        PhotoCleanerRangeSelectionScreen(
            onNavigateToPhotoCleaner = { filter ->
                navController.navigate(
                    "photo_cleaner?photo_cleaner_filter=${
                        URLEncoder.encode(
                            filter.getId(),
                            StandardCharsets.UTF_8.toString(),
                        )
                    }",
                )
            },
            onBackClick = { navController.popBackStack() },
        )
    }
}
