package com.example.remote_camera.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.VersionChecker

/**
 * 玻璃风格更新对话框：最新版本号、各版本更新说明（系统语言为中文时显示中文说明，否则英文）和更新按钮
 */
@Composable
fun GlassStyleUpdateDialog(
    onDismiss: () -> Unit,
    latestVersion: String,
    versionHistory: List<APIService.VersionHistoryItem>,
    onConfirmUpdate: () -> Unit
) {
    val isZh = VersionChecker.getSystemLanguage() == "zh"
    GlassDialogSurface(onDismiss) {
        GlassDialogTitle("发现新版本 $latestVersion")
        // 历史较长时在限定高度内滚动
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 240.dp)
                .verticalScroll(rememberScrollState())
        ) {
            versionHistory.forEach { item ->
                Text(
                    text = item.version,
                    color = Color.Black,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp)
                )
                Text(
                    text = if (isZh) item.commentZh else item.commentEn,
                    color = Color.DarkGray,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
            }
        }
        GlassDialogButton("立即更新", GlassStyleUpdateClick(onConfirmUpdate, onDismiss))
    }
}
