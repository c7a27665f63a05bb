/*
 * Renders a text button whose tap runs EmailLoginFixDomainAction, forwarding the email, typo
 * alert, message, sending and countdown states, the scope and the context this class was built
 * with.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.example.remote_camera.R
import kotlinx.coroutines.CoroutineScope

internal class EmailLoginAutoFixButton(private val emailState: MutableState<String>, private val showTypoAlertState: MutableState<Boolean>, private val scope: CoroutineScope, private val messageState: MutableState<String>, private val isSendingState: MutableState<Boolean>, private val context: Context, private val secondsLeftState: MutableIntState) {
    @Composable
    operator fun invoke() {
        // A new action object is built on each recomposition. It only holds references to these
        // state holders, so a tap always acts on their current values.
        TextButton(
            onClick = EmailLoginFixDomainAction(emailState, showTypoAlertState, scope, messageState, isSendingState, context, secondsLeftState)
        ) {
            Text(stringResource(R.string.auto_fix))
        }
    }
}
