/*
 * Builds composable lambdas once, as object-level values, so that callers can pass the same
 * instance on every composition. Each value is wrapped by composableLambdaInstance, which takes
 * its own integer key with tracking off. It is then cast to the plain (Composer, Int) function
 * type that the Compose runtime invokes.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

object MineScreenParts {

    // Half-transparent copy icon
    @Suppress("UNCHECKED_CAST")
    internal val copyIcon: (Composer, Int) -> Unit = composableLambdaInstance(
        2107491132,
        false,
        @Composable {
            // A null content description makes accessibility services treat this icon as
            // decorative and skip it.
            Icon(
                imageVector = Icons.Default.ContentCopy,
                contentDescription = null,
                tint = Color.Black.copy(alpha = 0.5F),
            )
        },
    ) as (Composer, Int) -> Unit

    // Mine screen with all default arguments
    @Suppress("UNCHECKED_CAST")
    internal val mineScreenWithDefaults: (Composer, Int) -> Unit = composableLambdaInstance(
        517503213,
        false,
        @Composable {
            // Passes no arguments, so MineScreen runs with whatever defaults its parameters
            // declare.
            MineScreen()
        },
    ) as (Composer, Int) -> Unit
}
