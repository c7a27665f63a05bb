package com.example.remote_camera.util

/**
 * 视频的 HDR 类型
 */
enum class HdrType { SDR, HLG, HDR10, DOLBY_VISION }

/**
 * 视频颜色信息（FFmpegToolKit.extractVideoColorInfo 的结果）
 */
data class VideoColorInfo(
    val colorPrimaries: String,  // 色彩基准
    val colorTransfer: String,   // 色彩传递函数
    val colorSpace: String,      // 色彩空间
    val hdrType: HdrType
)
