/*
 * Bundles the focus manager, context, email, message, typo alert, sending and countdown states and
 * a coroutine scope into one no-argument callback. Each time it runs, it hands them all to
 * sendCode, passing the state holders themselves rather than their current values.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

internal class EmailLoginSendCodeAction(
    private val focusManager: FocusManager,
    private val context: Context,
    private val emailState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val showTypoAlertState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isSendingState: MutableState<Boolean>,
    private val secondsLeftState: MutableIntState
): () -> Unit {
    override fun invoke() {
        sendCode(focusManager, context, emailState, messageState, showTypoAlertState, scope, isSendingState, secondsLeftState)
    }
}
