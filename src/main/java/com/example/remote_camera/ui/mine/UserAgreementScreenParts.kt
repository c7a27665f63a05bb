/*
 * Keeps one back-arrow icon as an object-level composable lambda, so every use shares the same
 * instance. composableLambdaInstance identifies the lambda by its integer key and leaves it
 * untracked. The unchecked cast exposes it as the plain (Composer, Int) function that the Compose
 * runtime calls.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.remote_camera.R

/**
 * Provides cached composable icons for user agreement screen UI elements.
 */
object UserAgreementScreenParts {

    // 20dp back-arrow icon in slightly transparent black
    @Suppress("UNCHECKED_CAST")
    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        926628870,
        false,
        @Composable {
            // stringResource reads the back label during composition, so the label follows the
            // current configuration's locale. Modifier.size(20.dp) sets both the width and the
            // height of the icon.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(R.string.back),
                modifier = Modifier.size(20.dp),
                tint = Color.Black.copy(alpha = 0.8F),
            )
        },
    ) as (Composer, Int) -> Unit
}
