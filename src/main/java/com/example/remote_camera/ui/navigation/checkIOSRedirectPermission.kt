/*
 * Asks APIService whether redirecting to iOS is allowed and, if so, sets the dialog flag to true.
 * Any exception, including a failed request, is only logged under the "MainScreen" tag.
 */
package com.example.remote_camera.ui.navigation

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.redirectToIOSAllowed

/**
 * Checks if iOS redirection is allowed and shows dialog if needed.
 */
internal suspend fun checkIOSRedirectPermission(showIOSRedirectDialog: MutableState<Boolean>) {
    try {
        val allowed = APIService.redirectToIOSAllowed()
        // A false answer leaves the flag unchanged, so a dialog already showing stays shown.
        if (allowed) {
            showIOSRedirectDialog.value = true
        }
    } catch (e: Exception) {
        Log.e("MainScreen", "Failed to check iOS redirect permission", e)
    }
}
