/*
 * Shows a video timeline as a horizontal strip of thumbnails scrolling beneath a red indicator
 * fixed at the centre, and keeps the strip and the playback time in step in both directions. The
 * first LaunchedEffect turns the time passed in as currentPosition into a scroll target. The
 * second watches the list's scroll position, turns it back into a time, and reports it through
 * onIndicatorTimeChanged and onPositionChanged. Shared flags stop the two effects from feeding
 * each other: isAutoScrolling, isUserInteracting and the time the last auto-scroll ended. In
 * LIVE_PHOTO and VIDEO modes, a red frame over the strip marks the clip range.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.example.remote_camera.util.VideoThumbnail
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 時間軸滑塊
 * 背景顯示縮略圖,滾動的是縮略圖列表,時間指示器固定在中間
 */
@Composable
fun TimelineSlider(
    currentPosition: Long,
    duration: Long,
    frameRate: Float = 30f,
    thumbnails: List<VideoThumbnail> = emptyList(),
    thumbnailCount: Int = 30,
    selectedMode: ExtractionMode = ExtractionMode.STATIC_IMAGE,
    clipStartTime: Long = 0L,
    clipEndTime: Long = 0L,
    onPositionChanged: (Long) -> Unit,
    onIndicatorTimeChanged: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Items are square, and the timeline's height equals this width.
    val itemWidth = 40.dp
    val itemHeight = itemWidth
    val density = LocalDensity.current
    // This pixel width is the unit for every offset and time mapping below.
    val thumbnailItemWidth = with(density) { itemWidth.toPx() }

    // 未傳入縮略圖時,按 thumbnailCount 生成均勻分佈的佔位項,確保有足夠的項用於滾動
    val actualThumbnails = remember(thumbnails, thumbnailCount, duration) {
        // Real thumbnails are used as given. Placeholders are built only when none are supplied
        // and both count and duration are positive.
        if (thumbnails.isNotEmpty()) {
            thumbnails
        } else if (thumbnailCount > 0 && duration > 0) {
            // The first and last placeholders fall on 0 and duration. For example, 30 items over
            // 29000 gives a step of 1000 and times 0, 1000, …, 29000. That last time is clamped to
            // 28999 by coerceIn. A single item gets time 0.
            val step = if (thumbnailCount > 1) duration.toFloat() / (thumbnailCount - 1) else duration.toFloat()
            (0 until thumbnailCount).map { index ->
                val timeUs = if (thumbnailCount > 1) {
                    (index * step).toLong().coerceIn(0L, duration - 1)
                } else {
                    0L
                }
                VideoThumbnail(timeUs, null, null)
            }
        } else {
            emptyList()
        }
    }

    // This one list state is scrolled by both effects and read back in them and in the clip
    // overlay.
    val listState = rememberLazyListState()
    // Set for 200 ms after a thumbnail tap. It blocks the position-to-scroll effect and keeps
    // isUserScrolling from being cleared.
    val isUserInteracting = remember { mutableStateOf(false) }
    val isUserScrolling = remember { mutableStateOf(false) }
    val isAutoScrolling = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Starts at 0 until the first layout, so both effects and the overlay stay idle until
    // onSizeChanged reports a width.
    val componentWidth = remember { mutableStateOf(0f) }

    // 计算LazyRow的起始padding,使第一张缩略图的起点对齐到 Timeline 的中心。
    // 因此:paddingStart 等于 Timeline 宽度的一半。
    val paddingStartDp = if (componentWidth.value > 0f) {
        // Holds pixels, not dp. It is converted with toDp where it is used as padding. Because
        // both sides get this padding, the first and last items can each reach the centre
        // indicator.
        componentWidth.value / 2f
    } else {
        0f
    }
    // 计算总内容宽度(所有缩略图的总宽度)
    val totalContentWidth = actualThumbnails.size * thumbnailItemWidth

    // Stays 0 until a pass sees loaded bitmaps, which lets isFirstLoad fire once.
    val lastThumbnailsSize = remember { mutableStateOf(0) }
    // 用于管理自动滚动协程的Job和状态
    val autoScrollJob = remember { mutableStateOf<Job?>(null) }
    // Wall-clock millis when the last animated auto-scroll finished or was cancelled. The scroll
    // listener compares against it.
    val lastAutoScrollEndTime = remember { mutableStateOf(0L) }

    // 根据 currentPosition 将列表滚动到对应的位置; keyed on isUserInteracting too, so a position
    // skipped during a thumbnail tap is scrolled to once the tap's 200 ms are over.
    LaunchedEffect(currentPosition, duration, totalContentWidth, componentWidth.value, isUserInteracting.value) {
        // Leaving this early on zero width or duration avoids dividing by zero in progress and
        // ratio.
        if (!isUserInteracting.value && !isUserScrolling.value && duration > 0 && totalContentWidth > 0 && componentWidth.value > 0) {
            // 立即取消之前的自动滚动任务,避免堆积
            autoScrollJob.value?.cancel()

            // 计算整个列表中对应的绝对位置(在缩略图之间滚动)
            val progress = currentPosition.toDouble() / duration.toDouble()
            // Time maps linearly onto content width. For example, at 80 px per item, 30 items give
            // 2400 px. Position 10000 of 29000 then maps to about 827.6 px.
            val targetOffsetPx = (progress * totalContentWidth).toFloat()

            // 计算对应的缩略图索引和在该缩略图内部的偏移
            // targetIndex 范围是 0..(actualThumbnails.size - 1)
            // targetScrollOffset 范围是 0..thumbnailItemWidth
            val targetIndex = (targetOffsetPx / thumbnailItemWidth).toInt().coerceIn(0, (actualThumbnails.size - 1).coerceAtLeast(0))
            // Continuing the example, 827.6 px gives index 10 and an offset of 27 px, after
            // truncation, inside that item.
            val targetScrollOffset = (targetOffsetPx % thumbnailItemWidth).toInt()

            // 检查当前滚动位置与目标位置的距离
            val currentOffsetPx = listState.firstVisibleItemIndex * thumbnailItemWidth + listState.firstVisibleItemScrollOffset
            // The current offset is rebuilt the same way the scroll listener does it, so the two
            // stay comparable.
            val scrollDistance = abs(targetOffsetPx - currentOffsetPx)

            // 首次拿到有效缩略图时,应该使用瞬间定位
            // 记录的是 actualThumbnails.size 而不是 thumbnails.size,因为可能使用了默认生成的空缩略图列表
            val hasThumbnails = thumbnails.isNotEmpty() && thumbnails.any { it.imageBitmap != null }
            // True only on the first pass that sees at least one real bitmap after
            // lastThumbnailsSize was 0.
            val isFirstLoad = (lastThumbnailsSize.value == 0 && hasThumbnails)
            lastThumbnailsSize.value = if (hasThumbnails) actualThumbnails.size else 0

            // Skips scrolling for gaps under 2 px. This avoids a near-zero animation, and the
            // listener re-emitting for it, when the scroll already matches the time.
            if (scrollDistance < 2f) {
                // 容差范围内,不触发滚动
                return@LaunchedEffect
            }

            isAutoScrolling.value = true
            // A first load jumps without animation. A later change animates, and that job is kept
            // so the next pass can cancel it.
            if (isFirstLoad) {
                // 初次加载,直接定位到目标位置
                listState.scrollToItem(targetIndex, targetScrollOffset)
                isAutoScrolling.value = false
            } else {
                // 平滑滚动到目标位置(拖动时间轴)
                autoScrollJob.value = coroutineScope.launch {
                    try {
                        // Once the animation settles, the indicator time is taken from where the
                        // list actually stopped. That time can differ from currentPosition by the
                        // truncated sub-pixel part.
                        listState.animateScrollToItem(targetIndex, targetScrollOffset)
                        if (componentWidth.value > 0f) {
                            val offsetPx = listState.firstVisibleItemIndex * thumbnailItemWidth + listState.firstVisibleItemScrollOffset
                            val ratio = (offsetPx / totalContentWidth).coerceIn(0f, 1f)
                            onIndicatorTimeChanged?.invoke((ratio * duration).toLong())
                        }
                    } finally {
                        // Runs on cancel as well, so a cancelled animation still clears the flag
                        // and stamps its end time.
                        isAutoScrolling.value = false
                        // 记录自动滚动完成时间
                        lastAutoScrollEndTime.value = System.currentTimeMillis()
                    }
                }
            }
        }
    }

    // 在循环外部使用 remember 来安全地修改 isFirstEmission
    val scrollJob = remember { mutableStateOf<Job?>(null) }
    // Shared with the listener so a restarted collection can drop its initial value.
    val isFirstEmission = remember { mutableStateOf(true) }

    // 监听滚动位置,反向计算 currentPosition
    // 停止滚动一秒后重置滚动状态
    LaunchedEffect(actualThumbnails.size, componentWidth.value, duration, thumbnailItemWidth) {
        // Stops the listener while there is nothing to map. It restarts when items, width,
        // duration or item width change.
        if (actualThumbnails.isEmpty() || componentWidth.value <= 0 || duration <= 0) {
            return@LaunchedEffect
        }

        // 每次依赖项变化时,都将 isFirstEmission 重新设置为 true,以便开始新的监听
        isFirstEmission.value = true

        // Emits the first visible index and offset pair whenever either one changes.
        snapshotFlow {
            val firstIndex = listState.firstVisibleItemIndex
            val scrollOffset = listState.firstVisibleItemScrollOffset
            firstIndex to scrollOffset
        }
            .collectLatest { (firstIndex, scrollOffset) ->
                // 忽略第一次发射的值
                if (isFirstEmission.value) {
                    // The first value is only the position at the moment collection starts, not a
                    // scroll, so it must not seek.
                    isFirstEmission.value = false
                    return@collectLatest
                }

                // This is the inverse of the first effect's mapping. For example, index 5 with 40
                // px at 80 px per item gives 440 px. Over 2400 px that is a ratio of about 0.183,
                // or time 5316 of 29000.
                val offsetPx = firstIndex * thumbnailItemWidth + scrollOffset
                // 比率直接根据 totalContentWidth, 即滚动比例决定
                val ratio = (offsetPx / totalContentWidth).coerceIn(0f, 1f)
                // Every emission, including ones from an auto-scroll, updates the indicator time
                // before the auto-scroll check.
                val newPos = (ratio * duration).toLong()

                // --- 取消任何已排定的停止任务 (开始滚动) ---
                scrollJob.value?.cancel()

                // --- 即时更新指示器时间 ---
                onIndicatorTimeChanged?.invoke(newPos)

                // Only a scroll the user makes seeks: positions seen during an auto-scroll, and
                // within 50 ms after one ends, come from the strip's own animation.
                if (isAutoScrolling.value || System.currentTimeMillis() - lastAutoScrollEndTime.value < 50) {
                    // Returning here also skips the 1-second stop timer, so only scrolls that seek
                    // schedule it.
                    return@collectLatest
                }

                // --- 更新播放位置 (同步進行) ---
                onPositionChanged(newPos)

                // --- 排定新的停止任務 (1 秒後執行) ---
                scrollJob.value = coroutineScope.launch {
                    // Each new emission cancels this timer first, so it fires only 1 s after
                    // scrolling stops.
                    delay(1000)

                    // 用戶未在交互時,重置滾動狀態
                    if (!isUserInteracting.value) {
                        isUserScrolling.value = false
                    }
                }
            }
    }

    // The Box stacks three layers in order: the thumbnail list, then the clip frame, then the
    // centre indicator on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(itemWidth)
    ) {
        // Its measured width feeds componentWidth. That in turn drives the padding and restarts
        // both effects.
        LazyRow(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { size ->
                    // 同步更新 componentWidth,用于计算 padding 与滚动位置
                    componentWidth.value = size.width.toFloat()
                },
            state = listState,
            // 使用计算出的 paddingStartDp 使第一张缩略图的起点对齐到 Timeline 的中心。
            contentPadding = PaddingValues(horizontal = with(density) { paddingStartDp.toDp() })
        ) {
            // The key combines index, time and bitmap hash. When a bitmap arrives, the item is
            // treated as new and recomposed.
            itemsIndexed(
                items = actualThumbnails,
                key = { index, thumb ->
                    "${index}_${thumb.timeMs}_${thumb.imageBitmap?.hashCode() ?: 0}"
                }
            ) { _, thumbnail ->
                key(thumbnail.timeMs, thumbnail.imageBitmap?.hashCode() ?: 0) {
                    // Each item is exactly one itemWidth wide, which the offset-to-time mapping
                    // relies on.
                    Box(
                        modifier = Modifier
                            .width(itemWidth)
                            .height(itemHeight)
                            .border(0.dp, Color.Transparent)
                            .pointerInput(Unit) {
                                // Setting isUserInteracting holds the positioning effect for 200 ms,
                                // so the tapped time is not overridden by a scroll; then it centres it.
                                detectTapGestures {
                                    // 处理点击：点击缩略图时同步预览图跳转到对应时间点
                                    coroutineScope.launch {
                                        // 设置用户交互状态，停止自动滚动
                                        isUserInteracting.value = true

                                        // Both callbacks get the thumbnail's own time, not a time
                                        // derived from its scroll position.
                                        onIndicatorTimeChanged?.invoke(thumbnail.timeMs)
                                        onPositionChanged(thumbnail.timeMs)

                                        // 延迟重置交互状态
                                        delay(200)
                                        // Clearing the flag restarts the position effect, because
                                        // it is a key. The effect then scrolls to whatever
                                        // currentPosition the tap produced.
                                        isUserInteracting.value = false
                                        isAutoScrolling.value = false
                                    }
                                }
                            }
                    ) {
                        // Placeholders have no bitmap, so their cells stay empty but still take up
                        // width and can still be tapped.
                        thumbnail.imageBitmap?.let { bitmap ->
                            Image(
                                bitmap = bitmap,
                                contentDescription = null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
            }
        }
        // The frame is drawn only for the two clip modes and only once there is a laid-out,
        // non-empty strip to place it against.
        if ((selectedMode == ExtractionMode.LIVE_PHOTO || selectedMode == ExtractionMode.VIDEO) &&
            duration > 0 && totalContentWidth > 0 && componentWidth.value > 0 && actualThumbnails.isNotEmpty()) {
            // Keyed on the clip bounds. Scroll reads inside it still recompose it as the list
            // moves.
            key(clipStartTime, clipEndTime) {
                // Reading the scroll position here in composition ties the frame to the list, so
                // it moves with the thumbnails.
                val startFirstIndex = listState.firstVisibleItemIndex
                val startScrollOffset = listState.firstVisibleItemScrollOffset
                // 与 currentPosition 映射保持一致：偏移 = 起始索引*缩略图宽度 + 滚动偏移
                val offsetPx = startFirstIndex * thumbnailItemWidth + startScrollOffset

                // Clamped to at least 1 to avoid dividing by zero. The outer check already
                // requires a positive duration.
                val durationF = duration.toDouble().coerceAtLeast(1.0)
                // 直接使用毫秒
                val s = clipStartTime.coerceIn(0L, duration)
                // End is pushed up to start, so a reversed range collapses to zero length instead
                // of giving a negative width.
                val e = clipEndTime.coerceIn(0L, duration).coerceAtLeast(s)
                val sf = (s / durationF).coerceIn(0.0, 1.0)
                val ef = (e / durationF).coerceIn(0.0, 1.0).coerceAtLeast(sf)
                // 关键：Timebar 的宽度 = totalContentWidth，起始 padding = paddingStartDp。
                // 左偏移 = paddingStartDp + 起始比例 * totalContentWidth - 当前滚动偏移。
                val left = (paddingStartDp + (sf * totalContentWidth).toFloat() - offsetPx).coerceAtLeast(0f)
                // Both edges use the padding-plus-ratio-minus-scroll formula, clipped to the
                // visible area. For example, with width 1000, padding 500, 2400 px of content,
                // ratios 0.25 and 0.75, and scroll 1200, left is -100 and becomes 0. The end is
                // 1100, capped at 1000, so the width is 1000. A width of at least 4 px keeps the
                // frame visible.
                val width = ((paddingStartDp + (ef * totalContentWidth).toFloat() - offsetPx)
                    .coerceAtMost(componentWidth.value) - left).coerceAtLeast(4f)
                // The frame shares the indicator's red.
                val borderColor = Color.Red
                // The frame is positioned from the top-left with an x offset, unlike the
                // indicator, which uses centre alignment.
                Box(
                    modifier = Modifier
                        .width(with(density) { width.toDp() })
                        .fillMaxHeight()
                        .offset(x = with(density) { left.toDp() })
                        .border(width = 2.dp, color = borderColor, shape = RoundedCornerShape(4.dp))
                        .align(Alignment.TopStart)
                )
            }
        }

        // 指示器：固定显示在中间
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(Color.Red)
                .align(Alignment.Center)
        )
    }
}
