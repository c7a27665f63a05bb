/*
 * Compares dotted version strings numerically, reads this app's version name from PackageManager,
 * and reduces the default locale to "zh" or "en". The object holds no state besides TAG, so the
 * calls need no particular order.
 */
package com.example.remote_camera.util

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.util.Locale

/**
 * 版本检查工具类
 */
object VersionChecker {
    private const val TAG = "VersionChecker"

    /**
     * 解析版本字符串为版本号数组
     * 例如：1.0.0 -> [1, 0, 0]
     */
    private fun parseVersion(version: String): List<Int> {
        // 每段取其中第一串数字（如 "0-beta" 取 0），没有数字的段记为 0，各段位置不变
        return version.split('.')
            .map { Regex("\\d+").find(it)?.value?.toIntOrNull() ?: 0 }
    }

    /**
     * 比较两个版本号
     * @return -1 如果 v1 < v2，0 如果 v1 == v2，1 如果 v1 > v2
     */
    fun compareVersions(v1: String, v2: String): Int {
        return try {
            // Example: "1.2" vs "1.10" parse to [1, 2] and [1, 10], so 2 < 10 yields -1. A digit
            // run too large for Int gets null from toIntOrNull and is counted as 0.
            val parts1 = parseVersion(v1)
            val parts2 = parseVersion(v2)

            // 确保版本号有相同的位数
            val maxLength = maxOf(parts1.size, parts2.size)
            // Zero padding makes "1.0" and "1.0.0" compare as equal.
            val p1 = parts1 + List(maxLength - parts1.size) { 0 }
            val p2 = parts2 + List(maxLength - parts2.size) { 0 }

            // 逐位比较
            for (i in p1.indices) {
                when {
                    p1[i] > p2[i] -> return 1
                    p1[i] < p2[i] -> return -1
                }
            }
            0
        } catch (e: Exception) {
            Log.w(TAG, "Invalid version format: $v1 or $v2", e)
            // Any exception is reported as 0, which callers cannot tell apart from equal versions.
            0
        }
    }

    /**
     * 获取当前应用版本名
     */
    fun getCurrentVersion(context: Context): String? {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName can itself be null, so a null return does not always mean a lookup
            // failure.
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Package not found", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get version", e)
            null
        }
    }

    /**
     * 获取系统语言
     * @return "zh" 表示中文，"en" 表示英文
     */
    fun getSystemLanguage(): String {
        val language = Locale.getDefault().language
        // Every language code not starting with "zh" maps to "en".
        return if (language.startsWith("zh")) "zh" else "en"
    }
}
