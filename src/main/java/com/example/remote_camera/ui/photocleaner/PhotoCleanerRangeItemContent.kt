/*
 * Renders one month row of a lazy list as a month card that can be expanded to show its days.
 * Expansion state and loaded day summaries live in caller-owned MutableState maps keyed by the
 * month's id, so every row shares them. When a month is expanded but has no day entry yet, a
 * spinner shows and addDaySummaries is launched. Once daySummaries holds an entry for that id,
 * recomposition swaps the spinner for the day grid.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.ui.photocleaner.components.DayGridLayout
import com.example.remote_camera.ui.photocleaner.components.HighlightStyle
import com.example.remote_camera.ui.photocleaner.components.PhotoCleanerRangeCard
import com.example.remote_camera.viewmodel.PhotoCleanerRangeSelectionViewModel

/**
 * LazyColumn 列表项内容
 */
class PhotoCleanerRangeItemContent(
    private val items: List<PhotoCleanerRangeSummary>,
    private val expandedMonths: MutableState<Set<String>>,
    private val handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit,
    private val daySummaries: MutableState<Map<String, List<PhotoCleanerRangeSummary>>>,
    private val viewModel: PhotoCleanerRangeSelectionViewModel
) {
    /**
     * The operator lets the instance be called like a function; index must be within items, or the
     * lookup below throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val range = items[index]
        // Reading expandedMonths.value during composition subscribes this item, so toggling any
        // month's id recomposes it.
        val isExpanded = expandedMonths.value.contains(range.id)

        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PhotoCleanerRangeCard(
                range = range,
                highlightStyle = HighlightStyle.Month,
                isOverlayVisible = true,
                isExpanded = isExpanded,
                onToggleExpanded = ToggleMonthExpandedAction(isExpanded, range, expandedMonths),
                onNavigateToCleaner = NavigateToCleanerAction(handleNavigateToCleaner, range)
            )

            if (isExpanded) {
                // A missing entry means not loaded yet; an empty list is non-null, so it shows an
                // empty grid rather than the spinner.
                val days = daySummaries.value[range.id]
                if (days == null) {
                    // Keyed on range.id, the effect starts once while this branch stays composed;
                    // collapsing cancels it, and re-expanding before data arrives launches it
                    // again.
                    LaunchedEffect(range.id) {
                        addDaySummaries(viewModel, range, daySummaries)
                    }
                    // 显示加载中的占位符
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White
                        )
                    }
                } else {
                    DayGridLayout(
                        days = days,
                        onDayClick = remember(handleNavigateToCleaner) {
                            NavigateToDayAction(handleNavigateToCleaner)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                    )
                }
            }
        }
    }
}
