/*
 * Draws "HDR" in 8 sp bold text inside a 1.5 dp rounded border, and both take one color derived
 * from tint and enabled.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * HDR 图标：开启时为实心描边文字，关闭时变淡并加删除线
 */
@Composable
fun HdrIcon(
    enabled: Boolean,
    tint: Color,
    modifier: Modifier = Modifier
) {
    // copy replaces alpha instead of scaling it, so a disabled tint at alpha 0.5 becomes 0.4, not
    // 0.2. The border and the struck-through text both use this color.
    val color = if (enabled) tint else tint.copy(alpha = 0.4f)
    Box(
        modifier = modifier.border(1.5.dp, color, RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "HDR",
            color = color,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            textDecoration = if (enabled) null else TextDecoration.LineThrough
        )
    }
}
