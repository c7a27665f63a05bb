/*
 * Builds a handler that selects video mode, then toggles the dropdown.
 */
package com.example.remote_camera.ui.videoextraction

/**
 * Callbacks run only when the returned lambda is invoked.
 */
@Suppress("FunctionName")
internal fun SelectVideoModeAndToggle(
    onModeSelected: (ExtractionMode) -> Unit,
    onDropdownToggle: () -> Unit
): () -> Unit = {
    onModeSelected(ExtractionMode.VIDEO)
    onDropdownToggle()
}
