/*
 * Reads an image file from the app's bundled assets and shows it as a Compose image, or draws
 * nothing when it can't be loaded.
 */
package com.example.remote_camera.ui.camera

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import java.io.IOException

@Composable
fun AssetImage(
    assetPath: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keying remember on assetPath decodes once per path, so recompositions reuse the bitmap and
    // only a new path triggers another read.
    val bitmap = remember(assetPath) {
        try {
            context.assets.open(assetPath).use { input ->
                BitmapFactory.decodeStream(input)
            }
        } catch (exception: IOException) {
            // A missing or unreadable asset gives null instead of throwing.
            null
        }
    }

    // Null from a failed open or undecodable data skips the Image entirely.
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = modifier,
        )
    }
}
