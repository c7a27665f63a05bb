/*
 * Turns each drag event into a slider value from the pointer's x position over the shared measured
 * width, and reports it through onValueChange.
 */
package com.example.remote_camera.ui.filllight.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.math.roundToInt

internal class ThickTimerSliderDragHandler(
    private val min: Int,
    private val safeRange: Float,
    private val onValueChange: (Int) -> Unit,
    private val max: Int,
    private val width: MutableIntState
) : (PointerInputChange, Float) -> Unit {
    /**
     * Only the pointer's absolute position counts, and dragAmount is ignored.
     */
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        val w = width.intValue
        if (w > 0) {
            // Map the pointer's horizontal position across the slider width onto [min, max].
            val newValue = min + ((change.position.x / w).coerceIn(0f, 1f) * safeRange).roundToInt()
            // Example: w=200, x=50, min=5 and safeRange=60 give 5+15=20, which is then clamped to
            // [min, max].
            onValueChange(newValue.coerceIn(min, max))
        }
    }
}
