/*
 * Wraps one GlassMenuItem and a dismiss callback as a single zero-argument callback.
 */
package com.example.remote_camera.ui.components

/**
 * 菜单项点击：先关闭对话框，再执行菜单项动作
 */
private class GlassStyleMenuItemClick(
    private val onDismissRequest: () -> Unit,
    private val item: GlassMenuItem
) : () -> Unit {
    override fun invoke() {
        // If this throws, item.action is skipped.
        onDismissRequest()
        item.action()
    }
}
