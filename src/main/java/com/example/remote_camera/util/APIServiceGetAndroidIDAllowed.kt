/*
 * Reports whether the allow_get_android_id dynamic config flag is enabled.
 */
package com.example.remote_camera.util

internal suspend fun APIService.getAndroidIDAllowed(): Boolean {
    return getBooleanDynamicConfig("allow_get_android_id")
}
