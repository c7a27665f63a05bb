/*
 * Wraps content in MaterialTheme with a light scheme whose primary and secondary match the card
 * accent colors; all other roles keep their defaults.
 */
package com.example.remote_camera.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = Color(0xFF654EF1),
    secondary = Color(0xFF65A0FF),
)

@Composable
fun FoteeTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
