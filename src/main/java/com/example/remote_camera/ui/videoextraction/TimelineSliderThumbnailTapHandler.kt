/*
 * Turns a tap on a timeline thumbnail into a jump to that thumbnail's time, and marks the user as
 * interacting for 200 ms.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.example.remote_camera.util.VideoThumbnail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 点击缩略图：指示线和预览跳到该缩略图的时间点，交互期间暂停自动滚动 200 ms
 */
internal class TimelineSliderThumbnailTapHandler(
    private val thumbnail: VideoThumbnail,
    private val duration: Long,
    private val onIndicatorTimeChanged: (Long) -> Unit,
    private val onPositionChanged: (Long) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val isUserInteracting: MutableState<Boolean>,
    private val isAutoScrolling: MutableState<Boolean>
) : (Offset) -> Unit {
    /**
     * The tap offset is ignored. Each tap starts its own coroutine, so with taps 100 ms apart, the
     * first clears the flags 100 ms before the second.
     */
    override fun invoke(offset: Offset) {
        coroutineScope.launch {
            isUserInteracting.value = true
            // The indicator moves first, then the player seeks to the same timestamp.
            onIndicatorTimeChanged(thumbnail.timeMs)
            onPositionChanged(thumbnail.timeMs)
            delay(200)
            isUserInteracting.value = false
            // Auto-scroll ends up false, whatever its value was before the tap.
            isAutoScrolling.value = false
        }
    }
}
