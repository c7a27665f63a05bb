/*
 * Draws the content of the login button. Its RowScope receiver means it can only be called inside
 * a Row. The login text is always shown, led by a small white spinner and an 8 dp gap while
 * isVerifyingState is true.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

internal class EmailLoginLoginLabel(private val isVerifyingState: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading isVerifyingState.value here makes Compose recompose this label when verification
        // starts or ends, so the spinner appears and disappears without extra wiring.
        if (isVerifyingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = stringResource(R.string.login),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
