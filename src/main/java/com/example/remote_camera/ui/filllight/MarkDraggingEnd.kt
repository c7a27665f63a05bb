/*
 * Clears the shared dragging flag; its shape fits a drag-end callback.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.MutableState

internal class MarkDraggingEnd(
    private val isDragging: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isDragging.value = false
    }
}
