/*
 * Shows the video picker. A chosen uri is percent-encoded into the video_frame_extraction route,
 * and a null result pops back instead of navigating.
 */
package com.example.remote_camera.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.remote_camera.ui.videoselector.VideoSelector

class VideoSelectorDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        VideoSelector(
            onVideoSelected = { videoUri: Uri? ->
                if (videoUri != null) {
                    // 动态导航到视频抽帧界面，传递视频Uri
                    val encodedUri = Uri.encode(
                        videoUri.toString(),
                    )
                    navController.navigate("video_frame_extraction?video_uri=$encodedUri")
                } else {
                    // 如果没有选择视频，则返回上一界面
                    navController.popBackStack()
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
