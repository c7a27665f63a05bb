/*
 * Callback that writes each new email text into emailState, replacing its old value.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.MutableState

internal class EmailLoginEmailChangeListener(private val emailState: MutableState<String>): (String) -> Unit {
    override fun invoke(it: String) {
        emailState.value = it
    }
}
