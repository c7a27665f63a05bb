/*
 * Gathers what verifyLogin needs into one no-argument callback: the focus manager, scope, email
 * and code states, message and verifying states, success and dismiss callbacks, and context. Every
 * invocation calls verifyLogin with them.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope

internal class EmailLoginVerifyAction(
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val messageState: MutableState<String>,
    private val isVerifyingState: MutableState<Boolean>,
    private val onLoginSuccess: () -> Unit,
    private val onDismiss: () -> Unit,
    private val context: Context
): () -> Unit {
    override fun invoke() {
        verifyLogin(focusManager, scope, emailState, codeState, messageState, isVerifyingState, onLoginSuccess, onDismiss, context)
    }
}
