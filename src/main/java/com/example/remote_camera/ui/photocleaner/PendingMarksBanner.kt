/*
 * Shows a banner for an unfinished cleanup. It lists the filter's localized title, how many photos
 * are marked and their total size, and offers a button that calls onGoToReview. All its data comes
 * from one PendingMarksResult, and the banner holds no state of its own.
 */
package com.example.remote_camera.ui.photocleaner

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.util.PendingMarksResult

/**
 * 未完成的清理：显示范围、已标记张数和大小，可回到上次的位置继续审核。
 */
@Composable
fun PendingMarksBanner(result: PendingMarksResult, onGoToReview: () -> Unit) {
    val context = LocalContext.current
    // The background is given the rounded shape directly, so no clip is needed. The padding comes
    // after the background, so the tinted area includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF4E0), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take the remaining width, so the button always keeps its natural
        // size.
        Column(modifier = Modifier.weight(1f)) {
            Text("有未完成的清理", fontWeight = FontWeight.SemiBold, color = Color.Black)
            Text(
                "${result.filter.getLocalizedTitle()} · 已标记 ${result.markedPhotoIds.size} 张（${Formatter.formatShortFileSize(context, result.markedTotalSize)}）",
                fontSize = 13.sp,
                color = Color.DarkGray,
            )
        }
        TextButton(onClick = onGoToReview) { Text("继续审核") }
    }
}
