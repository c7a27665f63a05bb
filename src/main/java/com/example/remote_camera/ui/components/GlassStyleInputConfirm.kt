/*
 * Zero-argument callback that passes onConfirm the text state's value as read at call time.
 */
package com.example.remote_camera.ui.components

import androidx.compose.runtime.MutableState

/**
 * 确认按钮
 */
private class GlassStyleInputConfirm(
    private val onConfirm: (String) -> Unit,
    private val text: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onConfirm(text.value)
    }

}
