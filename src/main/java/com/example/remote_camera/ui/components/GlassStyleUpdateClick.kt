/*
 * Merges two callbacks into one zero-argument callback; if onUpdateClick throws, onDismissRequest
 * is never called.
 */
package com.example.remote_camera.ui.components

/**
 * 更新按钮点击：先执行更新，再关闭对话框
 */
internal class GlassStyleUpdateClick(
    private val onUpdateClick: () -> Unit,
    private val onDismissRequest: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onUpdateClick()
        onDismissRequest()
    }

}
