/*
 * Draws the top bar of the extraction screen. A back button sits at the left, a centered mode
 * button opens a dropdown of extraction modes, and a preprocess button and an HDR button appear at
 * the right only in static-image mode. The caller owns the selected mode, whether the dropdown is
 * shown and the HDR and preprocess flags, and every click goes back out through callbacks. The
 * only local state is the mode button's measured size and a horizontal menu offset, both updated
 * from layout callbacks. Together they make the menu, which is half the screen wide, start a
 * quarter of the way across. The preprocess button can also report its root position and size to
 * the caller.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

/**
 * The top padding is applied outside this height, so the bar takes 64dp vertically in total, with
 * the horizontal padding applied inside.
 */
private val TOP_ROW_HEIGHT = 56.dp
private val TOP_ROW_HORIZONTAL_PADDING = 24.dp
private val TOP_ROW_TOP_PADDING = 8.dp
/**
 * The back, preprocess and HDR buttons share this circle size, and each icon inside is 26dp.
 */
private val BUTTON_SIZE = 40.dp
private val BUTTON_ICON_SIZE = 26.dp
private val BUTTON_SPACING = 8.dp
/**
 * The preprocess button halves this to 0.45 once preprocessing is complete, so it reads as
 * disabled.
 */
private val BUTTON_BACKGROUND_ALPHA = 0.9f
private val MODE_BUTTON_CORNER_RADIUS = 20.dp
private val MODE_BUTTON_ICON_SPACING = 4.dp
/**
 * Together with the 0.25 left-edge ratio, the menu spans 25% to 75% of the screen width and so
 * ends up horizontally centered.
 */
private val MENU_WIDTH_RATIO = 0.5f
private val MENU_LEFT_EDGE_RATIO = 0.25f
/**
 * The offset formula assumes the mode button's center lies at this fraction of the screen width.
 */
private val MENU_BUTTON_CENTER_RATIO = 0.5f
private val MENU_OFFSET_Y = 8.dp
/**
 * These are internal rather than private, so other files in the same module can size menu rows to
 * match.
 */
internal val MENU_ITEM_ICON_SIZE = 20.dp
internal val MENU_ITEM_CHECK_ICON_SIZE = 16.dp
internal val MENU_ITEM_ICON_SPACING = 8.dp

/**
 * 顶部行组件（返回按钮和模式选择按钮）
 */
@Composable
fun TopRow(
    onBackClick: () -> Unit,
    onMoreClick: () -> Unit = {},
    onHelpClick: () -> Unit = {},
    selectedMode: ExtractionMode,
    onModeSelected: (ExtractionMode) -> Unit,
    showDropdown: Boolean,
    onDropdownToggle: () -> Unit,
    enableHdr: Boolean = true,
    onHdrToggle: () -> Unit = {},
    onPreprocessClick: () -> Unit = {},
    isPreprocessCompleted: Boolean = false,
    onPreprocessButtonPositionChanged: ((IntOffset, IntSize) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // screenWidthDp is the width of the whole screen, not of this bar, so the menu width and
    // offset are measured against the screen.
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val screenWidthDp = configuration.screenWidthDp.dp
    val colorScheme = MaterialTheme.colorScheme

    // 按钮大小，用于计算下拉菜单偏移
    var buttonSize by remember { mutableStateOf(IntSize.Zero) }
    // 下拉菜单的偏移位置
    var menuOffset by remember { mutableStateOf(Offset.Zero) }

    // Computes how far the menu must shift from the button's left edge so that its left edge lands
    // at a quarter of the screen. For example, a 1000px-wide screen and a 200px-wide button give
    // 250 - (500 - 100) = -150. A negative value moves the menu left.
    fun updateMenuOffset() {
        with(density) {
            val screenWidthPx = screenWidthDp.toPx()
            val buttonWidthPx = buttonSize.width.toFloat()
            // Before the first layout the button width is zero, so the offset stays at Offset.Zero
            // and the menu opens aligned with the button's left edge.
            if (screenWidthPx > 0f && buttonWidthPx > 0f) {
                // 菜单左侧边缘位置：屏幕 1/4 处
                val menuLeftEdge = screenWidthPx * MENU_LEFT_EDGE_RATIO
                // 按钮中心位置
                val buttonCenter = screenWidthPx * MENU_BUTTON_CENTER_RATIO
                // 计算需要的偏移量（负数，因为要向左移动）
                // 菜单左侧边缘 = 按钮左侧边缘 + 偏移量，按钮左侧边缘 = 按钮中心 - 按钮宽度/2
                // 所以：偏移量 = 菜单左侧边缘 - (按钮中心 - 按钮宽度/2)
                val offsetX = menuLeftEdge - (buttonCenter - buttonWidthPx / 2)
                // Only x is computed here and the vertical gap comes from MENU_OFFSET_Y. Writing
                // the same value again for unchanged sizes does not alter the state.
                menuOffset = Offset(offsetX, 0f)
            }
        }
    }

    // The three children overlap inside one Box and are placed by alignment: back at the start,
    // the mode button in the center, and the right group at the end.
    Box(
        modifier = modifier
            .padding(top = TOP_ROW_TOP_PADDING)
            .background(Color.Transparent)
            .height(TOP_ROW_HEIGHT)
            .padding(horizontal = TOP_ROW_HORIZONTAL_PADDING)
    ) {
        // 返回按钮 - 左侧
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(BUTTON_SIZE)
                .clip(CircleShape)
                .background(colorScheme.surface.copy(alpha = BUTTON_BACKGROUND_ALPHA))
                .clickable(onClick = onBackClick),
            contentAlignment = Alignment.Center
        ) {
            // The auto-mirrored arrow flips in right-to-left layouts. The clip comes before
            // clickable, so the ripple stays circular.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(id = R.string.back),
                modifier = Modifier.size(BUTTON_ICON_SIZE),
                tint = colorScheme.onSurface
            )
        }

        // This full-width box plus the inner centered box keep the mode button at the horizontal
        // center, independent of the side buttons.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            // 选择模式按钮（水平居中对齐）
            Box(
                modifier = Modifier.align(Alignment.Center)
            ) {
                // This plain Box wraps both the button and the menu, so the DropdownMenu anchors
                // to a box the same size as the button.
                Box {
                    Button(
                        onClick = onDropdownToggle,
                        modifier = Modifier
                            .onGloballyPositioned { coordinates ->
                                buttonSize = coordinates.size
                                // This is where buttonSize first becomes non-zero, and the offset
                                // is recomputed right away from the new width.
                                updateMenuOffset()
                            },
                        shape = RoundedCornerShape(MODE_BUTTON_CORNER_RADIUS),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorScheme.surface.copy(alpha = BUTTON_BACKGROUND_ALPHA),
                            contentColor = colorScheme.onSurface
                        )
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(MODE_BUTTON_ICON_SPACING),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The when is exhaustive over all three modes offered by the menu.
                            Text(
                                text = when (selectedMode) {
                                    ExtractionMode.STATIC_IMAGE -> stringResource(id = R.string.mode_static_image)
                                    ExtractionMode.LIVE_PHOTO -> stringResource(id = R.string.mode_live_photo)
                                    ExtractionMode.VIDEO -> stringResource(id = R.string.mode_video)
                                },
                                color = colorScheme.onSurface
                            )
                            Icon(
                                imageVector = Icons.Filled.ArrowDropDown,
                                contentDescription = null,
                                modifier = Modifier.size(BUTTON_ICON_SIZE),
                                tint = colorScheme.onSurface
                            )
                        }
                    }

                    // 下拉菜单（相对于按钮定位，可以溢出到外部）
                    DropdownMenu(
                        expanded = showDropdown,
                        onDismissRequest = onDropdownToggle,
                        modifier = Modifier
                            .width(screenWidthDp * MENU_WIDTH_RATIO)
                            .onGloballyPositioned {
                                // 更新偏移位置
                                updateMenuOffset()
                            },
                        offset = DpOffset(
                            x = with(density) { menuOffset.x.toDp() },
                            y = MENU_OFFSET_Y
                        )
                    ) {
                        // Clicking reports the mode first and then calls onDropdownToggle. Since
                        // the menu is open at that point, the toggle asks the caller to close it.
                        // Dismissing by tapping outside uses the same toggle.
                        DropdownMenuItem(
                            text = {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(MENU_ITEM_ICON_SPACING),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = stringResource(id = R.string.mode_static_image),
                                        color = colorScheme.onSurface
                                    )
                                    // Only the currently selected mode gets the check mark, drawn
                                    // in the primary color.
                                    if (selectedMode == ExtractionMode.STATIC_IMAGE) {
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(MENU_ITEM_CHECK_ICON_SIZE),
                                            tint = colorScheme.primary
                                        )
                                    }
                                }
                            },
                            onClick = {
                                onModeSelected(ExtractionMode.STATIC_IMAGE)
                                onDropdownToggle()
                            }
                        )
                        // This item follows the same pattern as the static-image item: select live
                        // photo, then toggle the menu closed.
                        DropdownMenuItem(
                            text = {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(MENU_ITEM_ICON_SPACING),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = stringResource(id = R.string.mode_live_photo),
                                        color = colorScheme.onSurface
                                    )
                                    if (selectedMode == ExtractionMode.LIVE_PHOTO) {
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(MENU_ITEM_CHECK_ICON_SIZE),
                                            tint = colorScheme.primary
                                        )
                                    }
                                }
                            },
                            onClick = {
                                onModeSelected(ExtractionMode.LIVE_PHOTO)
                                onDropdownToggle()
                            }
                        )
                        DropdownMenuItem(
                            text = {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(MENU_ITEM_ICON_SPACING),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = stringResource(id = R.string.mode_video),
                                        color = colorScheme.onSurface
                                    )
                                    if (selectedMode == ExtractionMode.VIDEO) {
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(MENU_ITEM_CHECK_ICON_SIZE),
                                            tint = colorScheme.primary
                                        )
                                    }
                                }
                            },
                            onClick = SelectVideoModeAndToggle(onModeSelected, onDropdownToggle)
                        )
                    }
                }
            }
        }

        // 右侧按钮组（仅在静态图片模式下显示）
        if (selectedMode == ExtractionMode.STATIC_IMAGE) {
            // The group is aligned to the end inside the horizontal padding. It exists only in
            // static-image mode, so its position callback stops firing in other modes.
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(BUTTON_SPACING),
                verticalAlignment = Alignment.Top
            ) {
                // 预处理按钮
                Box(
                    modifier = Modifier
                        .size(BUTTON_SIZE)
                        .clip(CircleShape)
                        .background(colorScheme.surface.copy(alpha = if (isPreprocessCompleted) BUTTON_BACKGROUND_ALPHA * 0.5f else BUTTON_BACKGROUND_ALPHA))
                        .then(
                            if (isPreprocessCompleted) {
                                // 完成后不响应点击事件
                                Modifier
                            } else {
                                // The button is clickable only until preprocessing completes.
                                // After that, clicks are ignored and the background is dimmed.
                                Modifier.clickable(onClick = onPreprocessClick)
                            }
                        )
                        .then(
                            if (onPreprocessButtonPositionChanged != null) {
                                // localToRoot converts the button's top-left corner to root
                                // coordinates. toInt truncates toward zero, so 312.7 becomes 312.
                                // The size is passed in pixels, and both are reported on every
                                // layout pass that positions the button.
                                Modifier.onGloballyPositioned { coordinates ->
                                    val position = coordinates.localToRoot(Offset.Zero)
                                    onPreprocessButtonPositionChanged(
                                        IntOffset(
                                            x = position.x.toInt(),
                                            y = position.y.toInt()
                                        ),
                                        coordinates.size
                                    )
                                }
                            } else {
                                // With no callback given, no positioning modifier is attached at
                                // all.
                                Modifier
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The text alpha drops to 0.5 when preprocessing is complete, matching the
                    // dimmed background.
                    Text(
                        text = "预",
                        color = colorScheme.onSurface.copy(alpha = if (isPreprocessCompleted) 0.5f else 1f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // HDR 按钮
                Box(
                    modifier = Modifier
                        .size(BUTTON_SIZE)
                        .clip(CircleShape)
                        .background(colorScheme.surface.copy(alpha = BUTTON_BACKGROUND_ALPHA))
                        .clickable(onClick = onHdrToggle),
                    contentAlignment = Alignment.Center
                ) {
                    // The box only reports the click. enableHdr is an input, so the icon's state
                    // changes only when the caller passes a new value.
                    HdrIcon(
                        enabled = enableHdr,
                        tint = colorScheme.onSurface,
                        modifier = Modifier.size(BUTTON_ICON_SIZE)
                    )
                }
            }
        }
    }
}
