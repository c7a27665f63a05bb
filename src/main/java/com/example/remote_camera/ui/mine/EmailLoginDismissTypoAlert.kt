/*
 * Callback that hides the typo alert by setting showTypoAlertState to false.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.MutableState

internal class EmailLoginDismissTypoAlert(private val showTypoAlertState: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        showTypoAlertState.value = false
    }
}
