/*
 * Draws a translucent bar with three circular controls: step back, play or pause, and step
 * forward. The bar holds no playback state of its own. The play/pause icon comes from isPlaying,
 * and every press is passed up through the callbacks. Both step buttons use one gesture handler
 * that tells a tap from a hold. A tap calls onClick once on release, while a hold past the
 * threshold starts a coroutine that calls onRepeat at a fixed interval until release.
 * VideoControlRow passes the same callback as both onClick and onRepeat, so holding a step button
 * keeps stepping frames.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.remote_camera.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Control row for video playback.
 * Provides frame navigation buttons (< >) and play/pause button.
 *
 * Uses a Box with topStart alignment and a partially transparent background.
 * Long-press (300ms) triggers rapid repeat at 100ms intervals.
 *
 * @param isPlaying Current playing state
 * @param onPreviousFrame Callback for previous frame button
 * @param onPlayPause Callback for play/pause button
 * @param onNextFrame Callback for next frame button
 * @param modifier Modifier for the container
 */
@Composable
fun VideoControlRow(
    isPlaying: Boolean = false,
    onPreviousFrame: () -> Unit = {},
    onPlayPause: () -> Unit = {},
    onNextFrame: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    rememberCoroutineScope()

    // Use Box with topStart to ensure content is aligned to top
    Box(
        modifier =
            modifier
                .background(Color.Black.copy(alpha = BACKGROUND_ALPHA))
                .padding(horizontal = HORIZONTAL_PADDING, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // SpaceBetween pushes the two step buttons to the padded edges and leaves play/pause in
        // the middle, since the three children all have the same 36 dp size.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Previous frame button (<) - using drawable
            RepeatableFrameButton(
                iconResId = R.drawable.ic_backward_frame_fill,
                contentDescriptionResId = R.string.previous_frame,
                onClick = onPreviousFrame,
                onRepeat = onPreviousFrame,
            )

            // Play/Pause button
            Box(
                modifier =
                    Modifier
                        .size(PLAY_PAUSE_BUTTON_SIZE)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = BUTTON_BACKGROUND_ALPHA))
                        .clickable { onPlayPause() },
                contentAlignment = Alignment.Center,
            ) {
                // The icon shows the action a tap will take: Pause while isPlaying is true,
                // PlayArrow otherwise.
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(PLAY_PAUSE_ICON_SIZE),
                    tint = Color.White,
                )
            }

            // Next frame button (>) - using drawable
            RepeatableFrameButton(
                iconResId = R.drawable.ic_forward_frame_fill,
                contentDescriptionResId = R.string.next_frame,
                onClick = onNextFrame,
                onRepeat = onNextFrame,
            )
        }
    }
}

/**
 * Frame navigation button that supports long-press for rapid repeat.
 */
@Composable
private fun RepeatableFrameButton(
    iconResId: Int,
    contentDescriptionResId: Int,
    onClick: () -> Unit,
    onRepeat: () -> Unit,
) {
    // The repeat timer is launched in this composition-bound scope because the pointerInput block
    // is suspended in waitForUpOrCancellation while the timer must keep running. Jobs in this
    // scope are cancelled if the button leaves the composition.
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier =
            Modifier
                .size(NAVIGATION_BUTTON_SIZE)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = BUTTON_BACKGROUND_ALPHA))
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // With requireUnconsumed set to false, a press still starts here even if
                        // another handler has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // Consuming the down event keeps enclosing handlers from also treating the
                        // press as their own.
                        down.consume()

                        // This flag is set by the timer coroutine and read only after that job is
                        // cancelled. It decides whether the release counts as a tap.
                        var isLongPress = false

                        // 長押しタイマーを起動
                        val longPressJob =
                            coroutineScope.launch {
                                // Worked example: a one-second hold sets the flag at 300 ms and
                                // then calls onRepeat at about 300, 400 and so on up to 1000 ms,
                                // which is about eight steps and no onClick. A 250 ms press is
                                // cancelled before the flag is set.
                                delay(LONG_PRESS_THRESHOLD_MS)
                                isLongPress = true
                                // 長押し検出 → 繰り返し開始
                                while (true) {
                                    // The first step of a hold comes from here, not from onClick,
                                    // so a hold never runs a step twice at its start.
                                    onRepeat()
                                    delay(REPEAT_INTERVAL_MS)
                                }
                            }

                        // 押下解除を待機
                        val up = waitForUpOrCancellation()
                        // The job is cancelled on both release and cancellation, so the loop stops
                        // as soon as the gesture ends. The loop can only end by cancellation.
                        longPressJob.cancel()

                        // キャンセル時はonClickを呼ばない（up=nullになる）
                        // 短いタップのみ通常クリック
                        if (!isLongPress && up != null) {
                            // Compose's waitForUpOrCancellation also returns null when the pointer
                            // is dragged outside the button, so releasing off the button makes no
                            // step.
                            onClick()
                        }

                        // Consuming the release keeps other handlers from acting on it.
                        up?.consume()
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconResId),
            contentDescription = stringResource(contentDescriptionResId),
            modifier = Modifier.size(NAVIGATION_ICON_SIZE),
            tint = Color.White,
        )
    }
}

/**
 * A press must last this long before it counts as a hold.
 */
private const val LONG_PRESS_THRESHOLD_MS = 300L
private const val REPEAT_INTERVAL_MS = 100L
private const val BACKGROUND_ALPHA = 0.3f
private const val BUTTON_BACKGROUND_ALPHA = 0.6f
private val HORIZONTAL_PADDING = 24.dp
private val NAVIGATION_BUTTON_SIZE = 36.dp
private val PLAY_PAUSE_BUTTON_SIZE = 36.dp
private val NAVIGATION_ICON_SIZE = 24.dp
private val PLAY_PAUSE_ICON_SIZE = 24.dp
