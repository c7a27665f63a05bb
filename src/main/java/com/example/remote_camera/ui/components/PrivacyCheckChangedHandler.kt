/*
 * Writes each reported checked value straight into the shared checked state it was given.
 */
package com.example.remote_camera.ui.components

import androidx.compose.runtime.MutableState

internal class PrivacyCheckChangedHandler (private val isChecked: MutableState<Boolean>) : ((Boolean) -> Unit) {
    override fun invoke(checked: Boolean) {
        isChecked.value = checked
    }

}
