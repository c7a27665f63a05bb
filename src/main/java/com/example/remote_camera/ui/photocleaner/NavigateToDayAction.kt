/*
 * Callback that takes a day summary when it runs and passes its filter to the navigation handler,
 * so one instance can serve any day row.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

internal class NavigateToDayAction(
    private val handleNavigateToCleaner: (PhotoCleanerFilter) -> Unit
) : (PhotoCleanerRangeSummary) -> Unit {
    override fun invoke(daySummary: PhotoCleanerRangeSummary) {
        handleNavigateToCleaner(daySummary.filter)
    }
}
