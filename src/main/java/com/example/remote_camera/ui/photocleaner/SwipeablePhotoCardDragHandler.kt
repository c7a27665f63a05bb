/*
 * Moves a swipeable photo card horizontally as drag deltas arrive, snapping its offset and a
 * proportional tilt inside the given coroutine scope.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeablePhotoCardDragHandler(
    private val scope: CoroutineScope,
    private val offsetX: Animatable<Float, AnimationVector1D>,
    private val rotation: Animatable<Float, AnimationVector1D>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float
    ) {
        // Marks the pointer change consumed, so other pointer handlers treat it as already
        // handled.
        change.consume()
        scope.launch {
            // Each delta adds to the current offset, so 300 px plus 50 px gives 350 px and a 7
            // degree tilt.
            val newOffset = offsetX.value + dragAmount
            offsetX.snapTo(newOffset)
            // Tilt the card by 20 degrees per 1000 px of horizontal offset
            rotation.snapTo(newOffset / 1000f * 20f)
        }
    }

}
