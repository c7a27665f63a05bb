/*
 * Handles a successful capture by logging the saved URI, storing it in the view model as the
 * latest photo and then clearing the capturing flag.
 */
package com.example.remote_camera.ui.filllight

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.remote_camera.viewmodel.FillLightViewModel

internal class PhotoSavedCallback(
    private val viewModel: FillLightViewModel,
    private val isCapturing: MutableState<Boolean>
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        Log.d("FillLight", "照片已保存: $uri")
        // The URI is stored before the capturing flag is cleared.
        viewModel.setLastPhotoUri(uri)
        isCapturing.value = false
    }
}
