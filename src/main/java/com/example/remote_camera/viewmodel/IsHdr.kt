/*
 * Hands HDR detection for the given video URI directly to FFmpegToolKit.isHDRVideo and returns its
 * answer.
 */
package com.example.remote_camera.viewmodel

import android.content.Context
import android.net.Uri
import com.example.remote_camera.util.FFmpegToolKit

/**
 * 检测视频是否为HDR视频
 * 
 * @param videoUri 视频URI
 * @return 是否为HDR视频
 */
internal suspend fun isHdr(context: Context, videoUri: Uri): Boolean {
     return FFmpegToolKit.isHDRVideo(context, videoUri)
}
