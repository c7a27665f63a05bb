/*
 * Shows the placeholder string in gray, with default Text styling for everything except color.
 */
package com.example.remote_camera.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 输入框占位提示
 */
@Composable
private fun GlassStyleInputPlaceholder(placeholder: String) {
    Text(
        text = placeholder,
        color = Color.Gray
    )
}
