package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

/**
 * 视频拆帧屏幕中不捕获外部状态的可组合 lambda
 */
object VideoFrameExtractionScreenParts {
    // 关闭按钮内容
    internal var closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.close),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }

    // 激活 Pro 按钮内容
    internal var activateProButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.activate_pro),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // 不再提醒按钮内容
    internal var dontRemindButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "不再提醒",
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }

    // 预览：视频拆帧主屏幕
    internal var screenPreviewContent: @Composable () -> Unit = {
        VideoFrameExtractionScreen(null, {})
    }
}
