/*
 * Sets the shared dragging flag when a drag starts; the start position it receives is ignored.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MarkDraggingStart(
    private val isDragging: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        isDragging.value = true
    }
}
