/*
 * Waits half a second, then invokes the given refresh callback once.
 */
package com.example.remote_camera.ui.mine

import kotlinx.coroutines.delay

/** 延迟 500 毫秒后刷新缓存大小。 */
suspend inline fun delayedRefresh(refreshCacheSize: () -> Unit) {
    delay(500L)
    refreshCacheSize()
}
