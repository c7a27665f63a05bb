/*
 * Rewrites the last ".con" in the email to ".com", closes the typo alert and then starts sending
 * the code through proceedToSendCode, in that order.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class EmailLoginFixDomainAction(
    private val emailState: MutableState<String>,
    private val showTypoAlertState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String>,
    private val isSendingState: MutableState<Boolean>,
    private val context: Context,
    private val secondsLeftState: MutableIntState
): () -> Unit {
    override fun invoke() {
        // Correct the mistyped ".con" domain ending to ".com"
        val loc = emailState.value.lastIndexOf(".con", ignoreCase = true)
        if (loc != -1) {
            emailState.value = emailState.value.substring(0, loc) + ".com"
        }
        showTypoAlertState.value = false
        proceedToSendCode(scope, messageState, isSendingState, context, emailState, secondsLeftState)
    }
}
