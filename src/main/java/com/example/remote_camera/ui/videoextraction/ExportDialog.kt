/*
 * Provides the three export dialogs: in-progress, success and failure. They share their fixed
 * button and title content from ExportDialogParts, and the previews draw from there too. The
 * caller chooses which dialog to show and owns every callback. The in-progress dialog can only be
 * left through onCancel. In the other two dialogs, every button and any dismiss request call the
 * same onDismiss.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.remote_camera.R
import com.example.remote_camera.ui.videoextraction.ExportDialogParts as Parts

/**
 * 导出中对话框：显示进度，只能通过“取消”关闭
 */
@Composable
fun ExportingDialog(progress: Float, onCancel: () -> Unit) {
    // Back presses and outside taps are both turned off, and the dismiss request does nothing, so
    // onCancel is the only way out.
    Dialog(
        onDismissRequest = ExportingDialogDismissNoOpAction,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Progress is clamped and then truncated: 0.456 shows 45%, 1.3 shows 100% and -0.2
            // shows 0%.
            Text("正在导出… ${(progress.coerceIn(0f, 1f) * 100).toInt()}%", color = Color(0xFF1C1C1E))
            Spacer(modifier = Modifier.height(16.dp))
            // This applies the same clamp, so the bar and the percentage text always agree.
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.width(200.dp),
                color = Color.Black
            )
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(onClick = onCancel, content = Parts.cancelButtonContent)
        }
    }
}

/**
 * 导出成功对话框；非会员多一个“取消”按钮
 */
@Composable
fun ExportSuccessDialog(isPro: Boolean, onDismiss: () -> Unit) {
    // When isPro is true, dismissButton is null and only the confirm button appears. Otherwise a
    // cancel button is added, and it also calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Parts.successTitle,
        text = { Text(stringResource(R.string.extract_success)) },
        confirmButton = { TextButton(onClick = onDismiss, content = Parts.successConfirmButtonContent) },
        dismissButton = if (isPro) null else {
            { TextButton(onClick = onDismiss, content = Parts.cancelButtonContent) }
        },
        containerColor = Color.White
    )
}

/**
 * 导出失败对话框
 */
@Composable
fun ExportErrorDialog(message: String, onDismiss: () -> Unit) {
    // The message is shown verbatim, so the caller must supply readable text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Parts.errorTitle,
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss, content = Parts.errorConfirmButtonContent) },
        containerColor = Color.White
    )
}

/**
 * Each preview just runs a lambda from ExportDialogParts, which calls the public dialog with fixed
 * sample arguments.
 */
@Preview
@Composable
private fun ExportingDialogPreview() = Parts.exportingPreviewContent()

@Preview
@Composable
private fun ExportSuccessDialogPreview() = Parts.successPreviewContent()

@Preview
@Composable
private fun ExportSuccessDialogProPreview() = Parts.successProPreviewContent()

@Preview
@Composable
private fun ExportErrorDialogPreview() = Parts.errorPreviewContent()
