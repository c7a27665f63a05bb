/*
 * Animates a rotation value to its target with a 300 ms tween, suspending the caller until the
 * animation ends.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun flyingOutRotationAnimation(rotation: Animatable<Float, AnimationVector1D>, targetRotation: Float){
    rotation.animateTo(
        targetValue = targetRotation,
        animationSpec = tween(300)
    )
}
