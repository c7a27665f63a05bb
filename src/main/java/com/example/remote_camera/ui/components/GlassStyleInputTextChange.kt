/*
 * Single-argument callback that writes each string it receives into the shared text state,
 * replacing the previous value.
 */
package com.example.remote_camera.ui.components

import androidx.compose.runtime.MutableState

/**
 * 文本变化
 */
private class GlassStyleInputTextChange(
    private val text: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        text.value = it
    }

}
