/*
 * When disposed, sets the window brightness back to the value the view model holds for restoring.
 */
package com.example.remote_camera.ui.filllight

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.remote_camera.viewmodel.FillLightViewModel

class RestoreBrightnessEffect(
    private val context: Context,
    private val viewModel: FillLightViewModel
) : DisposableEffectResult {
    override fun dispose() {
        // Only an Activity context has a window; with any other context, disposal does nothing.
        if (context is Activity) {
            val window = context.window
            val layoutParams = window.attributes
            layoutParams.screenBrightness = viewModel.getOriginalBrightnessForRestore()
            // The attributes must be assigned back to the window for the changed brightness to
            // take effect.
            window.attributes = layoutParams
        }
    }
}
