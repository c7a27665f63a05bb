/*
 * Callback that writes each new code text straight into codeState, replacing its old value.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.MutableState

internal class EmailLoginCodeChangeListener(private val codeState: MutableState<String>): (String) -> Unit {
    override fun invoke(it: String) {
        codeState.value = it
    }
}
