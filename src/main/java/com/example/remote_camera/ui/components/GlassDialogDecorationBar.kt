package com.example.remote_camera.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 玻璃对话框顶部装饰条
 */
@Composable
internal fun GlassDialogDecorationBar() {
    // Fixed 40×4 dp bar with 8 dp above and below; the 2.dp corner radius is half its height,
    // and 30% alpha gray keeps it faint.
    Box(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .width(40.dp)
            .height(4.dp)
            .background(
                color = Color.Gray.copy(alpha = 0.3f),
                shape = RoundedCornerShape(2.dp)
            )
    )
}
