package com.example.remote_camera.ui.filllight.components

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.example.remote_camera.util.CameraManager

/**
 * 相机预览：TextureView 的画面交给 CameraManager，镜头随 isFrontCamera 切换。
 */
@Composable
fun CameraPreview(cameraManager: CameraManager, isFrontCamera: Boolean, modifier: Modifier = Modifier) {
    LaunchedEffect(isFrontCamera) { cameraManager.switchCamera(isFrontCamera) }
    DisposableEffect(cameraManager) {
        onDispose {
            cameraManager.previewView = null
            cameraManager.setPreviewTexture(null)
        }
    }
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                cameraManager.previewView = this
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) =
                        cameraManager.setPreviewTexture(surface)

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        cameraManager.setPreviewTexture(null)
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
            }
        },
        modifier = modifier
    )
}
