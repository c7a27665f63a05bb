/*
 * Click callback that adds or removes one summary's id in the shared set of expanded months, based
 * on a flag captured at construction.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.runtime.MutableState

import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

internal class ToggleMonthExpandedAction(
    private val isExpanded: Boolean,
    private val summary: PhotoCleanerRangeSummary,
    private val expandedMonths: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Removing an absent id or adding a present one leaves the set unchanged.
        if (isExpanded) {
            expandedMonths.value = expandedMonths.value - summary.id
        } else {
            expandedMonths.value = expandedMonths.value + summary.id
        }
    }
}
