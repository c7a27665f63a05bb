package com.example.remote_camera.ui.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 相机页底部功能菜单：视频抽帧、补光灯、照片清理，每项一个回调。
 */
@Composable
fun FeatureMenu(
    onVideoFrameExtractionClick: () -> Unit,
    onFillLightClick: () -> Unit,
    onPhotoCleanupClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .background(Color.White)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        FeatureMenuItem("img/feature_video_frame_extraction.png", "视频抽帧", onVideoFrameExtractionClick)
        FeatureMenuItem("img/feature_fill_light.png", "补光灯", onFillLightClick)
        FeatureMenuItem("img/feature_photo_cleanup.png", "照片清理", onPhotoCleanupClick)
    }
}

@Composable
private fun FeatureMenuItem(iconAssetPath: String, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AssetImage(assetPath = iconAssetPath, modifier = Modifier.size(48.dp))
        Spacer(Modifier.height(6.dp))
        Text(text = label, color = Color.Black, fontSize = 14.sp)
    }
}
