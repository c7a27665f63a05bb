/*
 * Draws a row of thin bars, one per item, with the bar at currentIndex wider and fully opaque and
 * the others half-transparent white.
 */
package com.example.remote_camera.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun VideoIndicator(
    currentIndex: Int,
    totalCount: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // With totalCount 2 and currentIndex 1 this draws an 8dp dimmed bar, a 4dp gap, then a
        // 24dp white bar, 36dp wide in all; a currentIndex outside the range highlights no bar,
        // and a totalCount of zero draws nothing.
        repeat(totalCount) { index ->
            Box(
                modifier = Modifier
                    .width(if (index == currentIndex) 24.dp else 8.dp)
                    .height(4.dp)
                    .background(
                        color = if (index == currentIndex) Color.White else Color.White.copy(alpha = 0.5f)
                    )
            )
            // Gaps go only between bars, so there is no trailing space to pull the row off centre.
            if (index < totalCount - 1) {
                Spacer(modifier = Modifier.width(4.dp))
            }
        }
    }
}
