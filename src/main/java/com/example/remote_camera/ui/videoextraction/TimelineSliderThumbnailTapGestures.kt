/*
 * Installs tap detection for one thumbnail cell on a pointer input scope. invoke suspends inside
 * detectTapGestures while the pointer input block runs. Each tap is handed to
 * TimelineSliderThumbnailTapHandler along with the thumbnail, duration, both callbacks, the
 * coroutine scope and the shared interaction flags.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.remote_camera.util.VideoThumbnail
import kotlinx.coroutines.CoroutineScope

internal class TimelineSliderThumbnailTapGestures(
    private val thumbnail: VideoThumbnail,
    private val duration: Long,
    private val onIndicatorTimeChanged: (Long) -> Unit,
    private val onPositionChanged: (Long) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val isUserInteracting: MutableState<Boolean>,
    private val isAutoScrolling: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Only onTap is given, so no double-tap or long-press handling is installed, and a tap
        // fires without waiting for a possible second tap.
        scope.detectTapGestures(
            onTap = TimelineSliderThumbnailTapHandler(thumbnail, duration, onIndicatorTimeChanged, onPositionChanged, coroutineScope, isUserInteracting, isAutoScrolling)
        )
    }
}
