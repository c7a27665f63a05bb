/*
 * Decides the outcome when a swipe is released. Past the threshold in either direction, it reports
 * the swipe with the current offset and rotation. Otherwise, it animates both values back to zero.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.swipeCompletion(
    offsetX: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    onSwipe: (SwipeDirection, Float, Float) -> Unit
) {
    val currentOffsetX = offsetX.value
    val currentRotation = rotation.value

    // The check is strict: with threshold 200, an offset of -250 gives Left, while exactly 200
    // gives no direction.
    val direction = when {
        currentOffsetX < -threshold -> SwipeDirection.Left
        currentOffsetX > threshold -> SwipeDirection.Right
        else -> null
    }

    direction?.let {
        onSwipe(it, currentOffsetX, currentRotation)
    } ?: run {
        // Rotation resets in a child coroutine so that it runs alongside the suspending offset
        // reset.
        launch { rotation.animateTo(targetValue = 0f) }
        offsetX.animateTo(targetValue = 0f)
    }
}
