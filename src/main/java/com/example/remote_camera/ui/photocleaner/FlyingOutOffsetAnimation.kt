/*
 * Animates a horizontal offset to its target over a 300 ms tween, then calls the finish callback
 * once that animation has completed.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun flyingOutOffsetAnimation(offsetX: Animatable<Float, AnimationVector1D>, targetOffset: Float, onAnimationFinished: () -> Unit){
    offsetX.animateTo(
        targetValue = targetOffset,
        animationSpec = tween(300)
    )
    onAnimationFinished()
}
