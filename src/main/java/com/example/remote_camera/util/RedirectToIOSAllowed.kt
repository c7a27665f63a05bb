/*
 * Reads the "allow_redirect_android_to_ios" boolean dynamic config on the IO dispatcher and
 * returns it unchanged.
 */
package com.example.remote_camera.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun APIService.redirectToIOSAllowed(): Boolean = withContext(Dispatchers.IO) {
    getBooleanDynamicConfig("allow_redirect_android_to_ios")
}
