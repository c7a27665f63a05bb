/*
 * Lays out the camera screen as a vertical stack: a video carousel above a full-width feature
 * menu. The three click callbacks are handed straight to the menu. Each callback defaults to a
 * no-op, so the screen can be built without handlers, as the preview does.
 */
package com.example.remote_camera.ui.camera

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.example.remote_camera.ui.theme.FoteeTheme

@Composable
fun CameraScreen(
    onVideoFrameExtractionClick: () -> Unit = {},
    onFillLightClick: () -> Unit = {},
    onPhotoCleanupClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        // weight(1f) gives the carousel all height the menu doesn't take, which keeps the menu at
        // the bottom of the screen.
        VideoCarousel(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )
        FeatureMenu(
            onVideoFrameExtractionClick = onVideoFrameExtractionClick,
            onFillLightClick = onFillLightClick,
            onPhotoCleanupClick = onPhotoCleanupClick,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Renders the screen inside the app theme with the default no-op callbacks.
 */
@Preview(showBackground = true)
@Composable
private fun CameraScreenPreview() {
    FoteeTheme {
        CameraScreen()
    }
}
