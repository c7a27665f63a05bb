package com.example.remote_camera.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.remote_camera.R

/**
 * Provides cached composable icons for membership screen UI elements.
 */
object MembershipScreenParts {

    // Black back-arrow icon
    @Suppress("UNCHECKED_CAST")
    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        -1124529874,
        false,
        @Composable {
            // The description is looked up from resources during composition, so screen readers
            // get the current locale's text. The tint stays black whatever the theme's content
            // color is.
            Icon(
                imageVector = Icons.Default.ArrowBack,
                contentDescription = stringResource(R.string.back),
                tint = Color.Black
            )
        },
    ) as (Composer, Int) -> Unit
}
