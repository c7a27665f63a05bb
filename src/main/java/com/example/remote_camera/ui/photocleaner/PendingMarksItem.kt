/*
 * Lazy-list item that shows the pending-marks banner for a held result and navigates with that
 * result's filter on review.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.util.PendingMarksResult

internal class PendingMarksItem(
    private val pending: PendingMarksResult,
    private val onNavigateToCleaner: (PhotoCleanerFilter) -> Unit
) {
    /**
     * As a LazyItemScope extension, this can only be called inside a lazy-list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        PendingMarksBanner(
            result = pending,
            onGoToReview = { onNavigateToCleaner(pending.filter) }
        )
    }
}
