/*
 * Wraps swipe completion in a no-argument callback that launches the threshold check in the given
 * scope each time it is invoked.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun swipeLaunchAction(
    scope: CoroutineScope,
    offsetX: Animatable<Float, AnimationVector1D>,
    rotation: Animatable<Float, AnimationVector1D>,
    threshold: Float,
    onSwipe: (SwipeDirection, Float, Float) -> Unit
): () -> Unit = {
    scope.launch {
        // The launched coroutine is the receiver scope for the parallel rotation reset.
        swipeCompletion(offsetX, rotation, threshold, onSwipe)
    }
}
