/*
 * Lazy-list item that draws the range card in the All highlight style from observable state and
 * navigates with that summary's filter when tapped.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.ui.photocleaner.components.HighlightStyle
import com.example.remote_camera.ui.photocleaner.components.PhotoCleanerRangeCard

internal class RangeSummaryCardItem(
    private val allSummary: State<PhotoCleanerRangeSummary?>,
    private val handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading State.value here subscribes this composable, so the card recomposes when a
        // summary arrives; while the value is null nothing is drawn.
        allSummary.value?.let { summary ->
            PhotoCleanerRangeCard(
                range = summary,
                highlightStyle = HighlightStyle.All,
                onNavigateToCleaner = { handleNavigateToCleaner(summary.filter) }
            )
        }
    }
}
