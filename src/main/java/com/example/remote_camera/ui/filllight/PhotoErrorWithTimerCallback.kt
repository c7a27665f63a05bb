/*
 * Error handler for a timer-driven capture. It logs the failure, clears the capturing flag and
 * tells the view model the timer has stopped.
 */
package com.example.remote_camera.ui.filllight

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.remote_camera.viewmodel.FillLightViewModel

internal class PhotoErrorWithTimerCallback(
    private val viewModel: FillLightViewModel,
    private val isCapturing: MutableState<Boolean>
) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.e("FillLight", "拍照失败", exception)
        // Both states are reset, so neither the capture flag nor the timer stays on after a
        // failure.
        isCapturing.value = false
        viewModel.setTimerRunning(false)
    }
}
