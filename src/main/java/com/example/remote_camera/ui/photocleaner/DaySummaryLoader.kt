/*
 * Fetches day summaries for one range summary from the view model and stores them in shared state
 * under that summary's id.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.runtime.MutableState

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.viewmodel.PhotoCleanerRangeSelectionViewModel

internal suspend fun addDaySummaries(
    viewModel: PhotoCleanerRangeSelectionViewModel,
    summary: PhotoCleanerRangeSummary,
    daySummaries: MutableState<Map<String, List<PhotoCleanerRangeSummary>>>
) {
    val list = viewModel.loadDaySummaries(summary)
    // A repeated id replaces its earlier list.
    daySummaries.value = daySummaries.value + (summary.id to list)
}
