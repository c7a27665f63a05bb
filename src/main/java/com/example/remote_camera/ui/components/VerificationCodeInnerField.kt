/*
 * Composes innerTextField directly, with no wrapper, padding or decoration around it.
 */
package com.example.remote_camera.ui.components

import androidx.compose.runtime.Composable

/**
 * 内部文本字段
 */
@Composable
private fun VerificationCodeInnerField(innerTextField: @Composable () -> Unit) {
    innerTextField()
}
