/*
 * Draws the content of the send code button inside a Row. It shows exactly one item, chosen from
 * the sending flag and the countdown.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

internal class EmailLoginSendCodeLabel(private val isSendingState: MutableState<Boolean>, private val secondsLeftState: MutableIntState) {
    @Composable
    operator fun RowScope.invoke() {
        // While sending, only the spinner shows, and the countdown is ignored.
        if (isSendingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // A positive countdown shows the seconds left, so 42 shows as "42s" at 16 sp. At zero
            // or below, the send code string shows at 14 sp. maxLines keeps either one on a single
            // line.
            Text(
                text = if (secondsLeftState.intValue > 0) "${secondsLeftState.intValue}s" else stringResource(R.string.send_code),
                fontSize = if (secondsLeftState.intValue > 0) 16.sp else 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
