/*
 * Click callback that calls the agree callback only when the shared checked state is true.
 */
package com.example.remote_camera.ui.components

import androidx.compose.runtime.MutableState

internal class PrivacyAgreeClickHandler(private val onAgree: () -> Unit,
                                        private val isChecked: MutableState<Boolean>,
                                        private val shouldShake: MutableState<Boolean>) : (() -> Unit) {
    override fun invoke() {
        if (isChecked.value) {
            onAgree()
        } else {
            // An unchecked click only sets the shake flag to true; this class never resets it.
            shouldShake.value = true
        }
    }
}
