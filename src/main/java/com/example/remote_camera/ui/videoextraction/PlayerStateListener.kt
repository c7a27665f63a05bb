/*
 * Forwards ExoPlayer events to the view model. On a play or pause change, on reaching the ready or
 * ended state, and after a seek, it reads position, duration and video frame rate and passes them
 * through updatePlayerState. All readings come from the player given to the constructor, not from
 * whichever player raised the event. An unknown duration is sent as 0, and a missing video format
 * gives a frame rate of 30.
 */
package com.example.remote_camera.ui.videoextraction

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.example.remote_camera.viewmodel.VideoFrameExtractionViewModel

class PlayerStateListener internal constructor(
    private val player: ExoPlayer,
    private val viewModel: VideoFrameExtractionViewModel
) : Player.Listener {
    
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // 更新 ViewModel 中的播放状态
        val currentPosition = player.currentPosition
        // Media3 reports C.TIME_UNSET, a negative value, while the duration is unknown, so any
        // value that is not positive is sent as 0L; for example, -9223372036854775807 becomes 0.
        val totalDuration = if (player.duration > 0) player.duration else 0L
        val videoFormat = player.videoFormat
        // Only a null format falls back to 30f; a format whose frame rate is Format.NO_VALUE (-1f)
        // passes -1f through.
        val frameRate = videoFormat?.frameRate ?: 30f
        
        viewModel.updatePlayerState(
            isPlaying = isPlaying,
            currentPosition = currentPosition,
            duration = totalDuration,
            frameRate = frameRate
        )
    }
    
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // The state callback carries no playing flag, so isPlaying is read from the player.
            Player.STATE_READY -> {
                // 更新视频时长和状态
                val currentPosition = player.currentPosition
                val totalDuration = if (player.duration > 0) player.duration else 0L
                val videoFormat = player.videoFormat
                val frameRate = videoFormat?.frameRate ?: 30f
                
                viewModel.updatePlayerState(
                    isPlaying = player.isPlaying,
                    currentPosition = currentPosition,
                    duration = totalDuration,
                    frameRate = frameRate
                )
            }
            // At the end, pause() clears playWhenReady, and false is sent directly as the playing
            // flag.
            Player.STATE_ENDED -> {
                // 播放结束时暂停
                player.pause()
                
                val currentPosition = player.currentPosition
                val totalDuration = if (player.duration > 0) player.duration else 0L
                val videoFormat = player.videoFormat
                val frameRate = videoFormat?.frameRate ?: 30f
                
                viewModel.updatePlayerState(
                    isPlaying = false,
                    currentPosition = currentPosition,
                    duration = totalDuration,
                    frameRate = frameRate
                )
            }
            else -> {}
        }
    }
    
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // 跳转播放进度时，更新状态
        if (reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT) {
            val currentPosition = player.currentPosition
            val totalDuration = if (player.duration > 0) player.duration else 0L
            val videoFormat = player.videoFormat
            val frameRate = videoFormat?.frameRate ?: 30f
            
            viewModel.updatePlayerState(
                isPlaying = player.isPlaying,
                currentPosition = currentPosition,
                duration = totalDuration,
                frameRate = frameRate
            )
        }
    }
}
