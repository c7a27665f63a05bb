/*
 * Draws one square, clickable day cell from a PhotoCleanerRangeSummary. The layers sit in one Box
 * and are drawn in order, so each later layer covers the earlier ones: first the blurred
 * representative photo or a gradient fallback, then a faint border, then the day label drawn twice
 * to fake a shadow, and finally a red count badge. Sizes, radii and font sizes all come from
 * DayGridLayout.
 */
package com.example.remote_camera.ui.photocleaner.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary

/**
 * 日期格子样式：正方形，背景为当日代表照片的模糊处理图。
 * 若无照片则显示渐变背景；居中显示带阴影的日期；右上角显示照片数红色圆形角标。
 */
@Composable
fun DayGridItem(
    daySummary: PhotoCleanerRangeSummary,
    onClick: () -> Unit,
) {
    // The image request builder below needs a Context.
    val context = LocalContext.current
    // Copied into a local val so the `is` check below can smart-cast it and read `day`.
    val filter = daySummary.filter
    // Only a Day filter gets a label, so day 7 gives "7日". Any other filter gives an empty string,
    // which leaves both text layers blank while the badge still shows.
    val label = if (filter is PhotoCleanerFilter.Day) "${filter.day}日" else ""

    // aspectRatio(1f) sets the height equal to the width the parent gives. The clip comes before
    // clickable, so the rounded corners cut the photo, the gradient and the touch ripple alike.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(DayGridLayout.cornerRadius))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // 背景：当日代表照片的模糊图或默认渐变
        if (daySummary.representativeAsset != null) {
            // Crop fills the square without letterboxing, and blur then softens the whole photo
            // behind the label. Crossfade fades the image in once it has loaded.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(daySummary.representativeAsset.uri)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(DayGridLayout.blurRadius),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Fallback when there is no photo. linearGradient with default offsets runs from the
            // top-left corner to the bottom-right corner.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.15f),
                                Color.Black.copy(alpha = 0.4f),
                            ),
                        ),
                    ),
            )
        }

        // 白色细边框
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(
                    width = 1.dp,
                    color = Color.White.copy(alpha = 0.1f),
                    shape = RoundedCornerShape(DayGridLayout.cornerRadius),
                ),
        )

        // 日期（居中，带阴影）
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Shadow copy shifted 1dp right and 1dp down. It is declared first so the white copy
            // is drawn over it.
            Text(
                text = label,
                fontSize = DayGridLayout.dateFontSize,
                fontWeight = FontWeight.SemiBold,
                color = Color.Black.copy(alpha = 0.5f),
                modifier = Modifier.offset(x = 1.dp, y = 1.dp),
            )
            // The same text with no offset, so it sits centered over the shadow.
            Text(
                text = label,
                fontSize = DayGridLayout.dateFontSize,
                fontWeight = FontWeight.SemiBold,
                color = Color.White,
            )
        }

        // 右上角红色照片数角标
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Padding comes before size, so the badge is inset from the corner while the circle
            // stays exactly badgeSize.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(DayGridLayout.badgePadding)
                    .size(DayGridLayout.badgeSize)
                    .background(color = Color.Red, shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // lineHeight equals fontSize to drop extra line spacing, which keeps the number
                // vertically centered in the circle.
                Text(
                    text = daySummary.assetCount.toString(),
                    fontSize = DayGridLayout.badgeFontSize,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    lineHeight = DayGridLayout.badgeFontSize,
                )
            }
        }
    }
}
