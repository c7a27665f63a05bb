/*
 * Draws one fixed-size timeline cell for a lazy list, showing the thumbnail at the given index or
 * a dark placeholder when it has no image. Taps on the cell go to
 * TimelineSliderThumbnailTapGestures. That handler receives the same callbacks, coroutine scope
 * and the two shared interaction flags, which the caller owns and this class only passes along.
 * The invoke extension needs a LazyItemScope receiver, so it can only run inside a lazy list item.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.example.remote_camera.util.VideoThumbnail
import kotlinx.coroutines.CoroutineScope

internal class TimelineSliderItemContent(
    private val items: List<VideoThumbnail>,
    private val frameWidth: Dp,
    private val frameHeight: Dp,
    private val duration: Long,
    private val onIndicatorTimeChanged: (Long) -> Unit,
    private val onPositionChanged: (Long) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val isUserInteracting: MutableState<Boolean>,
    private val isAutoScrolling: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list access throws IndexOutOfBoundsException.
        val thumbnail = items[index]
        // 固定尺寸，支持截断
        Box(modifier = Modifier
            .width(frameWidth)
            .height(frameHeight)
            .background(Color.Gray.copy(alpha = 0.3f))
            .pointerInput(thumbnail.timeMs) {
                // The pointerInput block restarts whenever thumbnail.timeMs changes. A reused
                // cell's tap handler therefore works on the current thumbnail, not on the one it
                // captured first.
                TimelineSliderThumbnailTapGestures(
                    thumbnail, duration, onIndicatorTimeChanged, onPositionChanged,
                    coroutineScope, isUserInteracting, isAutoScrolling
                ).invoke(this)
            },
            contentAlignment = Alignment.TopStart) {
            // A ready ImageBitmap is used first, and the Android Bitmap through asImageBitmap only
            // when it is null.
            val image = thumbnail.imageBitmap ?: thumbnail.bitmap?.asImageBitmap()
            // With both image fields null, the placeholder still fills the cell, keeping the strip
            // gap-free.
            if (image != null) {
                // Crop scaling fills the frameWidth by frameHeight box without distorting the
                // image, cutting off whatever overflows.
                Image(
                    bitmap = image,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop // 智能裁剪，保持比例
                )
            } else {
                // 占位符，避免空洞
                Box(modifier = Modifier.fillMaxSize().background(Color.DarkGray.copy(alpha = 0.5f)))
            }
        }
    }
}
