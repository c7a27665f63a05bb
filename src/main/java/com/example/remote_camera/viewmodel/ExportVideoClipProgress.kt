/*
 * Turns each video clip export progress value into an ExportState.Exporting update on the view
 * model.
 */
package com.example.remote_camera.viewmodel

class ExportVideoClipProgress(private val model: VideoFrameExtractionViewModel) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        model._exportState.value = ExportState.Exporting(progress)
    }
}
