package com.example.remote_camera.ui.filllight.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * 最新照片缩略图；还没拍照时不显示。
 */
@Composable
fun PreviewImageView(uri: Uri?, modifier: Modifier = Modifier) {
    if (uri == null) return
    AsyncImage(
        model = uri,
        contentDescription = "最新照片",
        contentScale = ContentScale.Crop,
        modifier = modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.DarkGray)
    )
}
