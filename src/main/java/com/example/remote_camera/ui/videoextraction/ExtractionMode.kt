package com.example.remote_camera.ui.videoextraction

/**
 * 提取模式：静态图片 / 实况照片 / 视频片段
 */
enum class ExtractionMode {
    STATIC_IMAGE,
    LIVE_PHOTO,
    VIDEO
}
