/*
 * Renders a bold white text button labelled with the typo string resource, and hands all seven
 * constructor values to an EmailLoginKeepTypoAction that serves as the click handler.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps references to the caller's state holders, scope and context; nothing here reads or writes
 * them, it only passes them on to the click action.
 */
class EmailLoginKeepTypoButton(
    private val showTypoAlert: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val isSending: MutableState<Boolean>,
    private val context: Context,
    private val email: MutableState<String>,
    private val secondsLeft: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // A new action object is built on each composition of invoke, taking the arguments in the
        // constructor's order.
        TextButton(
            onClick = EmailLoginKeepTypoAction(
                showTypoAlert, scope, message, isSending, context, email, secondsLeft
            )
        ) {
            Text(
                text = stringResource(R.string.typo),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp
            )
        }
    }
}
