package com.example.remote_camera.ui.mine

import android.content.Context

import com.example.remote_camera.util.CacheDirHelper

/** 计算缓存目录大小。 */
suspend inline fun cacheDirSize(context: Context): Long = CacheDirHelper.getCacheDirSize(context)
