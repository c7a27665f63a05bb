/*
 * Releases the camera manager when Compose disposes the effect that returns this object, so the
 * camera's lifetime follows the composition.
 */
package com.example.remote_camera.ui.filllight

import androidx.compose.runtime.DisposableEffectResult
import com.example.remote_camera.util.CameraManager

class CameraReleaseEffect(private val cameraManager: CameraManager) : DisposableEffectResult {
    override fun dispose() {
        cameraManager.release()
    }
}
