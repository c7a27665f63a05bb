/*
 * Zero-argument callback bound to one range summary that passes that summary's filter to the
 * navigation handler.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

internal class NavigateToCleanerAction(
    private val handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit,
    private val summary: PhotoCleanerRangeSummary
) : () -> Unit {
    override fun invoke() {
        // The filter is read when the callback runs, not when it is built.
        handleNavigateToCleaner(summary.filter)
    }
}
