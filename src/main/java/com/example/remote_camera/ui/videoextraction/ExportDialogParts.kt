/*
 * Holds the Compose lambdas for the export dialogs: button labels, success and error titles, and
 * preview bodies for the exporting, success (both Pro flag values) and error dialogs. None of the
 * lambdas reads outside state, so each one draws the same thing on every call. Colors and label
 * strings are fixed inside them rather than taken from resources. Each is an internal var, so code
 * in the same module can reassign it, and every later composition that reads the field will then
 * draw the new content.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 导出对话框中不捕获外部状态的可组合 lambda
 */
object ExportDialogParts {
    // 导出成功对话框的确定按钮内容
    internal var successConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text("确定", color = Color(0xFF007AFF))
    }

    // 导出成功对话框的取消按钮内容
    internal var cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消", color = Color(0xFF8E8E93))
    }

    // 导出成功对话框标题
    internal var successTitle: @Composable () -> Unit = {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxWidth()
        ) {
            // The 60dp circle sits centered in the full-width Column and is filled green with
            // CircleShape. Its contentAlignment centers the 32dp check mark, leaving a 14dp margin
            // on each side, since (60 - 32) / 2 = 14.
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .background(Color(0xFF34C759), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null, so accessibility services skip this icon. The "保存成功"
                // text below carries the meaning for screen readers.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(32.dp)
                )
            }

            // The 12dp gap keeps the circle from touching the title text placed under it in the
            // Column.
            Spacer(modifier = Modifier.height(12.dp))

            // This success title is 20sp, while the failure title in errorTitle is 18sp. Update both
            // if the two dialogs should match.
            Text(
                text = "保存成功",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF1C1C1E)
            )
        }
    }

    // 导出失败对话框的确定按钮内容
    internal var errorConfirmButtonContent: @Composable RowScope.() -> Unit = {
        Text("确定", color = Color(0xFF007AFF))
    }

    // 导出失败对话框标题
    internal var errorTitle: @Composable () -> Unit = {
        Text(
            text = "保存失败",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFFFF3B30)
        )
    }

    // 预览：导出中
    internal var exportingPreviewContent: @Composable () -> Unit = {
        ExportingDialog(0.45f, {})
    }

    // 预览：导出成功（非 Pro）
    internal var successPreviewContent: @Composable () -> Unit = {
        ExportSuccessDialog(false, {})
    }

    // 预览：导出成功（Pro）
    internal var successProPreviewContent: @Composable () -> Unit = {
        ExportSuccessDialog(true, {})
    }

    // 预览：导出失败
    internal var errorPreviewContent: @Composable () -> Unit = {
        ExportErrorDialog("视频格式不支持", {})
    }
}
