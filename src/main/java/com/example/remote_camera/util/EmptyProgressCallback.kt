package com.example.remote_camera.util

/**
 * 空的进度回调
 */
internal val EmptyProgressCallback: (Float) -> Unit = { }
