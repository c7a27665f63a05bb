/*
 * Plays a looping slideshow of video clips with a bar indicator laid over the bottom edge. The
 * current position lives in remembered state. A keyed effect waits, then advances that position,
 * which recomposes both the player and the indicator and restarts the wait.
 */
package com.example.remote_camera.ui.camera

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Карусель из подряд проигрываемых видео.
 *
 * Каждые 5 секунд переключается на следующий ролик из списка, по кругу.
 */
@Composable
fun VideoCarousel(modifier: Modifier = Modifier) {

    // Remembered so recomposition keeps the same list; its order sets both the play order and
    // which indicator bar lights up.
    val videoList = remember {
        listOf(
            "vid/homepage_carousel_vid_0_grab_photo_zh.mp4",
            "vid/homepage_carousel_vid_1_glowshot_zh.mp4",
        )
    }
    val currentIndex = remember { mutableIntStateOf(0) }

    // Keying on the index cancels and relaunches the effect on every change, so each clip gets a
    // fresh full wait; with two clips the index runs 0, 1, 0, 1.
    LaunchedEffect(currentIndex.intValue) {
        delay(5_000)
        currentIndex.intValue = (currentIndex.intValue + 1) % videoList.size
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {

        // Placed first in the Box so the indicator declared after it draws on top.
        VideoPlayer(
            assetPath = videoList[currentIndex.intValue],
            modifier = Modifier.fillMaxSize(),
        )
        VideoIndicator(
            currentIndex = currentIndex.intValue,
            totalCount = videoList.size,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp)
                .testTag("video_indicator"),
        )
    }
}
