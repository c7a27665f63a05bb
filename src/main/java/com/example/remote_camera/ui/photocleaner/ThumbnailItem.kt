/*
 * Draws one 56 dp rounded square for a photo in a thumbnail strip. The photo fills the square. A 2
 * dp border appears only when isCurrent is true. When isMarkedForDeletion is true, a translucent
 * red layer and a white delete icon cover the photo. The caller owns both flags and the tap; the
 * item keeps no state.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.remote_camera.feature.photocleaner.model.PhotoItem

/**
 * 缩略图条中的一格：当前照片带边框，已标记删除的照片带红色遮罩和删除图标。
 */
@Composable
fun ThumbnailItem(
    item: PhotoItem,
    isCurrent: Boolean,
    isMarkedForDeletion: Boolean,
    onClick: () -> Unit,
) {
    // Both clip and border use this shape, so the border follows the same 8 dp corners. Its border
    // color is the same value as HighlightStyle.All and the theme primary.
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(shape)
            .background(Color.Gray)
            .border(2.dp, if (isCurrent) Color(0xFF654EF1) else Color.Transparent, shape)
            .clickable(onClick = onClick),
    ) {
        // ContentScale.Crop fills the whole square and cuts off whatever does not fit the 56 dp by
        // 56 dp box.
        AsyncImage(model = item.uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // The Box draws its children in order, so the red layer covers the photo and the icon sits
        // on top of the layer.
        if (isMarkedForDeletion) {
            Box(modifier = Modifier.fillMaxSize().background(Color.Red.copy(alpha = 0.4f)))
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "已标记",
                tint = Color.White,
                modifier = Modifier.align(Alignment.Center).size(20.dp),
            )
        }
    }
}
