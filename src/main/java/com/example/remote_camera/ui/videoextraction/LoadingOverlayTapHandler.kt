/*
 * Being an object, the same tap callback instance is passed each time.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.ui.geometry.Offset

/** 加载遮罩的点击回调：空操作 */
internal object LoadingOverlayTapHandler : (Offset) -> Unit {
    override fun invoke(offset: Offset) {}
}
