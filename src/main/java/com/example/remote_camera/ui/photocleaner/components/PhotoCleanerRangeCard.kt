/*
 * Renders a range card: the range's representative photo, cropped, over the style's accent color,
 * then a 30% accent tint and an optional bottom-darkening gradient, with the title and photo count
 * at the bottom left. Tapping the card calls onNavigateToCleaner. The expand button appears only
 * when onToggleExpanded is given, and its icon and label follow isExpanded, which the caller owns.
 * HighlightStyle supplies both the accent color and the card height.
 */
package com.example.remote_camera.ui.photocleaner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

/**
 * 卡片的强调色：“所有照片”与月份卡片各用一种。
 */
enum class HighlightStyle(val accent: Color, val height: Int) {
    /**
     * The second value is the card height in dp: All cards are 160 dp tall and Month cards 120 dp.
     * These accents equal the theme's primary and secondary colors.
     */
    All(Color(0xFF654EF1), 160),
    Month(Color(0xFF65A0FF), 120),
}

/**
 * 范围卡片：代表照片作背景，左下角是标题与照片数；给了 onToggleExpanded 时右下角可展开日期网格。
 */
@Composable
fun PhotoCleanerRangeCard(
    range: PhotoCleanerRangeSummary,
    highlightStyle: HighlightStyle,
    onNavigateToCleaner: () -> Unit,
    isOverlayVisible: Boolean = false,
    isExpanded: Boolean = false,
    onToggleExpanded: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // clip comes before background and clickable, so both the fill and the touch ripple stay
    // within the 16 dp rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(highlightStyle.height.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(highlightStyle.accent)
            .clickable(onClick = onNavigateToCleaner),
    ) {
        // With no representative asset, the card shows only the accent background under the tint
        // layer.
        range.representativeAsset?.let {
            AsyncImage(
                model = ImageRequest.Builder(context).data(it.uri).crossfade(true).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // 强调色薄层，加上可选的暗色渐变，让白字在照片上可读
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(highlightStyle.accent.copy(alpha = 0.3f))
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, if (isOverlayVisible) Color.Black.copy(alpha = 0.6f) else Color.Transparent),
                    ),
                ),
        )
        // The title and count are drawn after the overlay, so they sit on top of the darkened
        // area.
        Column(modifier = Modifier.align(Alignment.BottomStart).padding(16.dp)) {
            Text(range.filter.getLocalizedTitle(), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The count is shown as-is, so a range with 0 photos reads "0 张照片".
            Text("${range.assetCount} 张照片", color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        }
        // When onToggleExpanded is null, no button is drawn, and a tap anywhere on the card only
        // navigates.
        onToggleExpanded?.let {
            // The IconButton handles its own tap, so tapping it toggles the expansion instead of
            // triggering the card's navigation.
            IconButton(onClick = it, modifier = Modifier.align(Alignment.BottomEnd)) {
                Icon(
                    imageVector = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = if (isExpanded) "收起" else "展开",
                    tint = Color.White,
                )
            }
        }
    }
}
