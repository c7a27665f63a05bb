/*
 * Keeps the email exactly as typed: it closes the typo alert and then sends the code through
 * proceedToSendCode.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class EmailLoginKeepTypoAction(
    private val showTypoAlertState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val messageState: MutableState<String>,
    private val isSendingState: MutableState<Boolean>,
    private val context: Context,
    private val emailState: MutableState<String>,
    private val secondsLeftState: MutableIntState
): () -> Unit {
    override fun invoke() {
        // The alert is hidden before sending starts, in the same order that
        // EmailLoginFixDomainAction uses.
        showTypoAlertState.value = false
        proceedToSendCode(scope, messageState, isSendingState, context, emailState, secondsLeftState)
    }
}
