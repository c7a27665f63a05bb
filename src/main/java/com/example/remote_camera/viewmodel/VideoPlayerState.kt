package com.example.remote_camera.viewmodel

/**
 * 视频播放器状态
 * 
 * @property isPlaying 是否正在播放
 * @property currentPosition 当前播放位置
 * @property duration 视频总时长
 * @property currentFrame 当前帧索引
 * @property totalFrames 总帧数
 * @property frameRate 帧率（FPS）
 */
data class VideoPlayerState(
    val isPlaying: Boolean = false,
    val currentPosition: Long = 0,
    val duration: Long = 0,
    val currentFrame: Int = 0,
    val totalFrames: Int = 0,
    val frameRate: Float = 30f
)
