/*
 * Turns a tap into a slider value by scaling its x offset over the shared measured width by
 * safeRange, starting from min.
 */
package com.example.remote_camera.ui.filllight.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import kotlin.math.roundToInt

internal class ThickTimerSliderTapHandler(
    private val min: Int,
    private val safeRange: Float,
    private val onValueChange: (Int) -> Unit,
    private val max: Int,
    private val width: MutableIntState
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val w = width.intValue
        // A width of zero or less skips the tap, so no value is reported.
        if (w > 0) {
            // Map the horizontal position across the slider width onto [min, max].
            val newValue = min + ((offset.x / w).coerceIn(0f, 1f) * safeRange).roundToInt()
            onValueChange(newValue.coerceIn(min, max))
        }
    }
}
