/*
 * Lays out day summaries as a fixed five-column grid of rows built with chunked, plus the shared
 * size constants for it. Each cell gets an equal share of the row width through weight(1f).
 * Tapping a cell hands that day's summary to onDayClick.
 */
package com.example.remote_camera.ui.photocleaner.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

/**
 * 日期网格的尺寸常量
 */
object DayGridLayout {
    /**
     * One value sets both the chunk size and the number of filler spacers, so changing it keeps
     * the two in step.
     */
    val columns = 5
    val spacing = 8.dp
    val cornerRadius = 10.dp
    val blurRadius = 8.dp
    val dateFontSize = 16.sp
    val badgePadding = 4.dp
    val badgeSize = 18.dp
    val badgeFontSize = 10.sp
}

/**
 * 月份展开后的日期网格。放在 LazyColumn 的列表项里，所以用普通的行列排布而非可滚动的网格。
 */
@Composable
fun DayGridLayout(
    days: List<PhotoCleanerRangeSummary>,
    onDayClick: (PhotoCleanerRangeSummary) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(DayGridLayout.spacing)) {
        // With 12 days, chunked(5) gives rows of 5, 5 and 2. The last row then gets 5 - 2 = 3
        // spacers, so its two cells keep the same width as those above. An empty list draws no
        // rows.
        days.chunked(DayGridLayout.columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(DayGridLayout.spacing)) {
                row.forEach { day ->
                    Box(modifier = Modifier.weight(1f)) { DayGridItem(daySummary = day, onClick = { onDayClick(day) }) }
                }
                // 末行补空位，保持每格宽度一致
                repeat(DayGridLayout.columns - row.size) { Spacer(modifier = Modifier.weight(1f)) }
            }
        }
    }
}
