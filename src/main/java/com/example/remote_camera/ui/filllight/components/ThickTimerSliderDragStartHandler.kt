package com.example.remote_camera.ui.filllight.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt

internal class ThickTimerSliderDragStartHandler(
    private val min: Int,
    private val safeRange: Float,
    private val onValueChange: (Int) -> Unit,
    private val max: Int,
    private val width: MutableIntState
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val w = width.intValue
        // Skips the drag start while the measured width is still zero, which would otherwise divide by
        // zero.
        if (w > 0) {
            // Map the horizontal position across the slider width onto [min, max].
            val newValue = min + ((offset.x / w).coerceIn(0f, 1f) * safeRange).roundToInt()
            // Final clamp, since safeRange is not derived from min and max here.
            onValueChange(newValue.coerceIn(min, max))
        }
    }
}
