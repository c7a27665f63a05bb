/*
 * Copies each camera-initialization report into Compose state, so composables reading the flag
 * recompose when it changes.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.MutableState

internal class CameraInitializedCallback(
    private val isCameraInitialized: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(initialized: Boolean) {
        isCameraInitialized.value = initialized
    }
}
