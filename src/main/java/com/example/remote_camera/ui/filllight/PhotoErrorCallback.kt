/*
 * Handles a failed capture by logging the exception and clearing the capturing flag, so capture no
 * longer shows as in progress.
 */
package com.example.remote_camera.ui.filllight

import android.util.Log
import androidx.compose.runtime.MutableState

internal class PhotoErrorCallback(
    private val isCapturing: MutableState<Boolean>
) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Log.e("FillLight", "拍照失败", exception)
        isCapturing.value = false
    }
}
