package com.example.remote_camera.ui.components

/**
 * 玻璃风格菜单项数据类
 * @param title 菜单项标题
 * @param action 菜单项点击动作
 */
data class GlassMenuItem(
    val title: String,
    val action: () -> Unit
)
