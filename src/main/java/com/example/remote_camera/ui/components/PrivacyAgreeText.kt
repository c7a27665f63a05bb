/*
 * Shows the privacy_agree string resource as black text, with default Text styling for everything
 * else.
 */
package com.example.remote_camera.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.remote_camera.R

/**
 * The RowScope receiver limits callers to Row content, though no RowScope modifiers are used.
 */
@Composable
fun RowScope.PrivacyAgreeText() {
    Text(
        text = stringResource(R.string.privacy_agree),
        color = Color.Black,
    )
}
