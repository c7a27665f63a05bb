/*
 * Checks whether a video file's key frames lie close enough together. It reads up to ten samples
 * of the first video track with MediaExtractor and counts the sync samples. Once a second key
 * frame appears, their distance is compared with VideoPreviewGenerator.MAX_GOP_SIZE. If there is
 * no video track, no second key frame, or any exception, the result is false, except for the
 * one-sample case handled after the loop. The extractor is released on every path.
 */
package com.example.remote_camera.util

import android.media.MediaExtractor
import java.nio.ByteBuffer

private const val TAG = "VideoPreviewGenerator"

/**
 * 检测视频 GOP 大小是否在支持范围内（GOP <= 5）
 * 通过分析前几帧的关键帧分布来判断 GOP 大小
 * @param inputPath 视频文件路径
 * @return 如果 GOP <= 5 返回 true，否则返回 false
 */
internal suspend fun checkVideoGopSmallEnough(inputPath: String): Boolean {
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(inputPath)
        val trackIndex = VideoPreviewGenerator.findVideoTrack(extractor)
        // A negative index means the file has no video track, so the check fails early.
        if (trackIndex < 0) {
            LogHelper.w(TAG, "未找到视频轨道")
            return false
        }
        
        extractor.selectTrack(trackIndex)
        var keyFrameCount = 0
        var firstKeyFrame = -1
        var totalFrames = 0
        // The scan is bounded by counted samples, not by time, so long GOPs beyond this window end
        // up as false.
        val maxFramesToCheck = 10  // 检查前10个样本，足够判断GOP是否<=5
        
        val sampleBuffer = ByteBuffer.allocate(1024 * 1024)  // 1MB 缓冲区
        
        // totalFrames is the index of the current sample and grows only after a successful
        // advance.
        while (totalFrames < maxFramesToCheck) {
            val sampleSize = extractor.getSampleSize()
            if (sampleSize < 0) {
                break
            }
            
            // 检查是否是关键帧
            val sampleFlags = extractor.getSampleFlags()
            if ((sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                keyFrameCount++
                if (firstKeyFrame < 0) firstKeyFrame = totalFrames
                LogHelper.d(TAG,
                    "检测到关键帧（I帧）在第 $totalFrames 帧")
            }
            
            // 找到第2个关键帧后，可以更早判断：GOP 是两个关键帧之间的帧数
            if (keyFrameCount >= 2) {
                // Worked example: sync samples at indexes 0 and 4 give gop 4, and at 2 and 8 give
                // gop 6.
                val gop = totalFrames - firstKeyFrame
                LogHelper.d(TAG,
                    "在 10 帧中找到 $keyFrameCount 个关键帧，GOP = $gop")
                return gop <= VideoPreviewGenerator.MAX_GOP_SIZE
            }
            
            // 读取样本数据（用于推进读取位置）
            if (sampleSize > 0) {
                val bufferSize = sampleSize.toInt()
                // The one reusable 1 MB buffer has its limit reset before each read; a sample
                // larger than the capacity gets a zero limit.
                if (sampleBuffer.capacity() < bufferSize) {
                    sampleBuffer.clear()
                    sampleBuffer.limit(0)
                } else {
                    sampleBuffer.clear()
                    sampleBuffer.limit(bufferSize)
                }
                extractor.readSampleData(sampleBuffer, 0)
            }
            
            // 移动到下一个样本；没有更多样本时不计入当前帧
            if (!extractor.advance()) {
                break
            }
            totalFrames++
        }
        
        // 判断逻辑：
        // 1. 如果所有检查的帧都是关键帧（All-Intra 编码），GOP=1，显然 <= 5
        // 2. 如果关键帧数量 >= 2，GOP 即前两个关键帧的间隔（已在循环内判断是否 <= 5）
        // 3. 如果只找到1个关键帧，可能 GOP > 5（但不确定，需要更多帧）
        
        // 特殊情况：如果所有检查的帧都是关键帧（All-Intra 编码），说明 GOP=1，显然支持
        if (keyFrameCount == totalFrames && totalFrames > 0) {
            LogHelper.d(TAG,
                "前 $totalFrames 帧都是关键帧，All-Intra 编码（GOP=1），无需重编码")
            return true
        }
        
        if (keyFrameCount >= 2) {
            // 在检查的帧中找到2个或更多关键帧，GOP <= 5
            LogHelper.d(TAG,
                "在 10 帧中找到 $keyFrameCount 个关键帧，GOP <= 5，无需重编码")
            return true
        } else if (keyFrameCount == 1) {
            // 只找到1个关键帧，说明 GOP > 5
            LogHelper.d(TAG,
                "在 10 帧中只找到1个关键帧，GOP > 5，需要重编码")
            // One sync sample among up to ten counted samples is treated as a GOP too large.
            return false
        } else {
            // 没有找到关键帧（异常情况），需要重编码
            LogHelper.w(TAG, "未找到关键帧，无法确定 GOP 大小，默认需要重编码")
            return false
        }
    } catch (e: Exception) {
        // Errors from setDataSource or sample reads end up here, and the result is false.
        LogHelper.e(TAG, "检测视频 GOP 大小失败", e)
        // 出错时返回 false（需要重编码）
        return false
    } finally {
        // Errors from release are swallowed so the finally block cannot replace the value already
        // being returned.
        try {
            extractor.release()
        } catch (e: Exception) {
            // 忽略
        }
    }
}
