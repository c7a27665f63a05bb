/*
 * Wraps FocusManager.clearFocus as a plain no-argument callback.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.ui.focus.FocusManager

internal class EmailLoginClearFocus(private val focusManager: FocusManager): () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
    }
}
