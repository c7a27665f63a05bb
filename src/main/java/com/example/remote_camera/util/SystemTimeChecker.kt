/*
 * Fetches the server's local time for the device's time zone on the given scope. It shows a Toast
 * when the device clock is off by more than MAX_DIFF_MS; a null reply ends the check quietly.
 */
package com.example.remote_camera.util

import android.content.Context
import android.widget.Toast
import java.util.TimeZone
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 系统时间检查：每月免费导出次数按设备日历计算，设备时间与服务端时间相差过大时提醒用户。
 */
object SystemTimeChecker {
    /**
     * Five minutes, which is 300,000 ms.
     */
    private const val MAX_DIFF_MS = 5 * 60 * 1000L

    fun checkSystemTime(activity: Context, scope: CoroutineScope) {
        scope.launch {
            // 服务端按设备时区给出当地时间，按设备时区解析后即可与设备时钟直接比较
            val world = APIService.getWorldTime(TimeZone.getDefault().id) ?: return@launch
            val diff = System.currentTimeMillis() - world.localTime
            if (abs(diff) > MAX_DIFF_MS) {
                LogHelper.w("SystemTimeChecker", "device clock differs from server by ${diff / 1000}s")
                Toast.makeText(activity, "系统时间不准确，请校准手机时间后再使用", Toast.LENGTH_LONG).show()
            }
        }
    }
}
