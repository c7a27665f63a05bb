/*
 * Builds the white bottom panel of the video extraction screen. It stacks a time readout row, a
 * TimelineSlider and a row of mode-dependent action buttons. The panel keeps no state of its own:
 * it draws only the values passed in and sends every user action out through callbacks. Slider
 * movement is forwarded to onPositionChanged and onIndicatorTimeChanged. The bracket buttons send
 * the indicatorTime value from the latest composition to onSetClipStart or onSetClipEnd, so the
 * caller must feed indicator changes back in for the brackets to pick the current spot.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.util.VideoThumbnail

/**
 * 底部控制区域
 */
@Composable
fun ControlArea(
    selectedMode: ExtractionMode,
    currentTime: String,
    currentFrame: Int,
    totalDuration: String,
    totalFrames: Int,
    duration: String,
    currentPosition: Long,
    videoDuration: Long,
    frameRate: Float = 30f,
    thumbnails: List<VideoThumbnail> = emptyList(),
    clipStartTime: Long = 0L,
    clipEndTime: Long = 0L,
    clipStartTimeFormatted: String = "",
    clipEndTimeFormatted: String = "",
    clipStartFrame: Int = 0,
    clipEndFrame: Int = 0,
    clipDuration: String = "",
    indicatorTime: Long = 0L, // 指示器时间
    onPositionChanged: (Long) -> Unit,
    onIndicatorTimeChanged: ((Long) -> Unit)? = null, // 指示器时间改变回调
    onSetClipStart: ((Long) -> Unit)? = null, // 设置起始点回调，传入精确时间
    onSetClipEnd: ((Long) -> Unit)? = null, // 设置结束点回调，传入精确时间
    onExportClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first, then the background, then the padding. Because the
    // background comes before the padding, the white fill also covers the 16dp inner margin.
    Column(
        modifier = modifier
            .background(Color.White)
            .padding(16.dp)
    ) {
        // 时间信息 - 静态图片模式只显示当前位置和总时长
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Any mode not listed in this when leaves the readout row empty, but the slider below
            // still renders.
            when (selectedMode) {
                // The Spacer in this branch gives the row three children, the same count as the
                // clip modes. SpaceBetween then pushes the two columns to the edges in the same
                // way for every mode.
                ExtractionMode.STATIC_IMAGE -> {
                    // 静态图片：只显示当前位置和总时长
                    Column {
                        Text(
                            text = stringResource(R.string.current_position),
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                        // The frame index is appended in parentheses after the formatted time. For
                        // example, currentTime "X" with currentFrame 45 renders as "X (45)".
                        Text(
                            text = "$currentTime ($currentFrame)",
                            color = Color.Gray,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // 占位，保持布局平衡
                    Spacer(modifier = Modifier.width(1.dp))

                    // End alignment right-aligns both lines of the total column against the row's
                    // right edge.
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = stringResource(R.string.total_duration),
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                        // Same pattern as the current position: totalDuration followed by
                        // totalFrames in parentheses.
                        Text(
                            text = "$totalDuration ($totalFrames)",
                            color = Color.Gray,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // The clip modes swap the placeholder spacer for a centred clip length. The three
                // children are still spread by SpaceBetween.
                ExtractionMode.LIVE_PHOTO, ExtractionMode.VIDEO -> {
                    // LIVE_PHOTO和VIDEO：显示当前位置、剪辑时长和总时长
                    Column {
                        Text(
                            text = stringResource(R.string.current_position),
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                        Text(
                            text = "$currentTime ($currentFrame)",
                            color = Color.Gray,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // clipDuration defaults to an empty string, so a caller that omits it still
                    // gets the format resource, just with an empty value. CenterVertically
                    // overrides the row's Top alignment for this one text, so it sits midway
                    // beside the two-line columns.
                    Text(
                        text = stringResource(R.string.duration_format, clipDuration),
                        modifier = Modifier.align(Alignment.CenterVertically),
                        color = Color.Gray,
                        fontSize = 14.sp
                    )

                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = stringResource(R.string.total_duration),
                            color = Color.Gray,
                            fontSize = 12.sp
                        )
                        Text(
                            text = "$totalDuration ($totalFrames)",
                            color = Color.Gray,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                else -> {}
            }
        }

        // TimelineSlider gets the numeric currentPosition and videoDuration rather than the
        // formatted strings. It also receives the clip bounds in every mode, including
        // STATIC_IMAGE.
        Spacer(modifier = Modifier.height(12.dp))

        // 时间轴滑块
        TimelineSlider(
            currentPosition = currentPosition,
            duration = videoDuration,
            frameRate = frameRate,
            thumbnails = thumbnails,
            selectedMode = selectedMode,
            clipStartTime = clipStartTime,
            clipEndTime = clipEndTime,
            onPositionChanged = onPositionChanged,
            onIndicatorTimeChanged = onIndicatorTimeChanged
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 根据模式显示不同的导出按钮
        when (selectedMode) {
            // A still image has no range to mark, so this mode shows only a full-width export
            // button.
            ExtractionMode.STATIC_IMAGE -> {
                Button(
                    onClick = onExportClick,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
                ) {
                    Text(stringResource(R.string.export_image), color = Color.White)
                }
            }

            // The two square buttons are fixed at 48dp. The export button's weight(1f) takes the
            // rest of the width after the two squares and the two 8dp gaps.
            ExtractionMode.LIVE_PHOTO, ExtractionMode.VIDEO -> {
                // 三个按钮：起始点定位 + 导出动作 + 终止点定位
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 起始点定位按钮（方形小按钮）
                    Button(
                        onClick = {
                            onSetClipStart?.invoke(indicatorTime)
                        },
                        modifier = Modifier
                            .width(48.dp)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // The "[" button sends indicatorTime, not currentPosition, to
                        // onSetClipStart. If that callback is null, the click does nothing.
                        Text(
                            "[",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )
                    }

                    // 导出动作按钮
                    Button(
                        onClick = onExportClick,
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
                    ) {
                        // This label text is chosen again from selectedMode. Inside this branch
                        // only LIVE_PHOTO and VIDEO can arrive, and the empty-string else exists
                        // only because a when used as an expression must cover every case.
                        Text(
                            text = when (selectedMode) {
                                ExtractionMode.LIVE_PHOTO -> stringResource(R.string.export_live_photo)
                                ExtractionMode.VIDEO -> stringResource(R.string.export_video_clip)
                                else -> ""
                            },
                            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                            color = Color.White
                        )
                    }

                    // 终止点定位按钮（方形小按钮）
                    Button(
                        onClick = {
                            onSetClipEnd?.invoke(indicatorTime)
                        },
                        modifier = Modifier
                            .width(48.dp)
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Black),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // The "]" button mirrors the start button: it sends the same indicatorTime
                        // to onSetClipEnd. Nothing here checks that the end comes after the start,
                        // so that ordering is left to the callback.
                        Text(
                            "]",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )
                    }
                }
            }
            else -> {}
        }
    }
}
