package com.example.remote_camera.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * 玻璃风格提示对话框：可选标题、一段提示文字和一个确认按钮
 */
@Composable
fun GlassStyleHintDialog(
    onDismiss: () -> Unit,
    title: String?,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit
) {
    GlassDialogSurface(onDismiss) {
        title?.let { GlassDialogTitle(it) }
        Text(text = message, color = Color.Black, fontSize = 15.sp, lineHeight = 22.sp)
        GlassDialogButton(confirmText, onConfirm)
    }
}

/**
 * 玻璃风格对话框外壳：半透明白色圆角面板，顶部装饰条
 */
@Composable
internal fun GlassDialogSurface(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.9f),
            shape = RoundedCornerShape(20.dp),
            color = Color.White.copy(alpha = 0.92f)
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                GlassDialogDecorationBar()
                content()
            }
        }
    }
}

@Composable
internal fun GlassDialogTitle(text: String) {
    Text(
        text = text,
        color = Color.Black,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

@Composable
internal fun GlassDialogButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF654EF1))
    ) {
        Text(text = text, color = Color.White)
    }
}
