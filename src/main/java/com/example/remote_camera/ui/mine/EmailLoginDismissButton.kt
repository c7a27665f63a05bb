/*
 * Draws a gray close icon button whose tap calls onDismiss unchanged. The icon's content
 * description comes from the close string resource, so accessibility services have a label to
 * announce.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.remote_camera.R

@Composable
internal fun EmailLoginDismissButton(onDismiss: () -> Unit) {
    IconButton(
        onClick = onDismiss,
    ) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.close),
            tint = Color.Gray,
        )
    }
}
