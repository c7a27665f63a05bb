/*
 * Success handler for timer-driven captures. It does the same as PhotoSavedCallback (logs, stores
 * the URI as the latest photo, clears capturing) and also marks the timer as no longer running.
 */
package com.example.remote_camera.ui.filllight

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.remote_camera.viewmodel.FillLightViewModel

internal class PhotoSavedWithTimerCallback(
    private val viewModel: FillLightViewModel,
    private val isCapturing: MutableState<Boolean>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        Log.d("FillLight", "照片已保存: $uri")
        viewModel.setLastPhotoUri(uri)
        isCapturing.value = false
        viewModel.setTimerRunning(false)
    }
}
