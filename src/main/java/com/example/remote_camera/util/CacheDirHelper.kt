package com.example.remote_camera.util

import android.content.Context

/** 缓存目录的大小统计与临时文件清理 */
object CacheDirHelper {
    // 视频相关代码写入 cacheDir 的临时媒体副本（预览、输入副本、片段、视频副本）
    private val tempPrefixes = listOf("preview_", "temp_input_", "clip_", "temp_video_")

    /** 缓存目录（含子目录）中所有文件的总字节数 */
    fun getCacheDirSize(ctx: Context): Long =
        ctx.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** 删除缓存目录中的临时媒体副本；全部删除成功时返回 true */
    fun cleanTempCacheDir(ctx: Context): Boolean =
        ctx.cacheDir.listFiles().orEmpty()
            .filter { file -> file.isFile && tempPrefixes.any { file.name.startsWith(it) } }
            .map { it.delete() }
            .all { it }
}
