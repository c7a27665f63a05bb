/*
 * Draws photo cards that follow a horizontal drag and cards that fly off screen after a swipe.
 * SwipeablePhotoCard holds the offset and rotation Animatables and feeds them to the drag
 * handlers. When released past the threshold, it reports the direction and the release offset and
 * rotation through onSwipe. FlyingOutPhotoCard starts from those reported values and animates them
 * outward, then calls onFinished. Both draw through PhotoCardImage, applying the animated values
 * in a graphics layer.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import kotlinx.coroutines.launch

enum class SwipeDirection { Left, Right }

/**
 * 可左右滑动的照片卡片：越过阈值松手时报告方向和松手时的位移、角度，否则回弹。
 */
@Composable
fun SwipeablePhotoCard(
    photo: PhotoItem,
    onSwipe: (SwipeDirection, Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val offsetX = remember { Animatable(0f) }
    val rotation = remember { Animatable(0f) }
    // The 100dp threshold is converted to pixels for the current density; at density 3 it is 300
    // px.
    val threshold = with(LocalDensity.current) { 100.dp.toPx() }
    PhotoCardImage(
        photo = photo,
        modifier = modifier
            .graphicsLayer {
                translationX = offsetX.value
                rotationZ = rotation.value
            }
            .pointerInput(photo.id) {
                detectHorizontalDragGestures(
                    onDragEnd = swipeLaunchAction(scope, offsetX, rotation, threshold, onSwipe),
                    onHorizontalDrag = SwipeablePhotoCardDragHandler(scope, offsetX, rotation),
                )
            },
    )
}

/**
 * 滑走的卡片从松手处继续飞出屏幕，结束后调用 onFinished。
 */
@Composable
internal fun FlyingOutPhotoCard(
    photo: PhotoItem,
    startOffset: Float,
    startRotation: Float,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val offsetX = remember { Animatable(startOffset) }
    val rotation = remember { Animatable(startRotation) }
    // A start offset of exactly 0 counts as rightward, so the sign is 1.
    val sign = if (startOffset < 0) -1f else 1f
    // The card travels 1.5 screen widths, so it fully leaves the screen. On a 360dp screen at
    // density 3 that is 1080 px × 1.5 = 1620 px.
    val distance = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.toPx() } * 1.5f
    LaunchedEffect(Unit) {
        // The rotation toward ±30 degrees runs in a child coroutine, so it animates alongside the
        // offset instead of before it.
        launch { flyingOutRotationAnimation(rotation, sign * 30f) }
        flyingOutOffsetAnimation(offsetX, sign * distance, onFinished)
    }
    PhotoCardImage(
        photo = photo,
        modifier = modifier.graphicsLayer {
            translationX = offsetX.value
            rotationZ = rotation.value
        },
    )
}

@Composable
private fun PhotoCardImage(photo: PhotoItem, modifier: Modifier) {
    // The caller's modifier, including the graphics layer, comes first, so the clip and dark
    // background move and rotate with the card. ContentScale.Fit shows the whole photo, and the
    // gray fills any space it leaves.
    AsyncImage(
        model = photo.uri,
        contentDescription = "照片",
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.DarkGray),
        contentScale = ContentScale.Fit,
    )
}
