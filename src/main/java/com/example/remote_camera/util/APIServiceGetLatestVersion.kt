/*
 * Looks up the newest app version and its release notes. It builds a query URL with the language
 * and, when known, the current version. The JSON reply is read field by field into a
 * LatestVersionResult with its version history. Absent text fields become empty strings, and a
 * missing app_id becomes 0.
 */
package com.example.remote_camera.util

import android.util.Log
import java.net.URLEncoder

/**
 * 获取最新版本信息
 *
 * - 失败返回 null。
 */
internal suspend fun APIService.getLatestVersion(
    lang: String,
    currentVersion: String?,
): APIService.LatestVersionResult? {
    return try {
        val base = "https://service.example/common_service/api/v1/app/latest-version"

        // current_version is appended only when it is non-null. It is URL-encoded as UTF-8, so a
        // value with spaces or symbols stays one query parameter.
        fun build(lang: String, currentVersion: String?): String {
            val q = "?app_key=camfusion_android&lang=$lang"
            return if (currentVersion != null) {
                "$base$q&current_version=${URLEncoder.encode(currentVersion, "UTF-8")}"
            } else {
                "$base$q"
            }
        }

        val url = build(lang, currentVersion)
        val resp = get(url)
        if (resp.code != 200) {
            Log.e("APIService", "getLatestVersion failed with HTTP code: ${resp.code}")
            return null
        }

        val m = gson.fromJson(resp.body, Map::class.java) as Map<String, Any>

        val appId = (m["app_id"] as? Number)?.toInt() ?: 0
        // latest_version is the only required field; without it the lookup returns null even on
        // HTTP 200.
        val latestVersion = (m["latest_version"] as? String) ?: return null
        val comment = (m["comment"] as? String) ?: ""
        val commentZh = (m["comment_zh"] as? String) ?: ""
        val commentEn = (m["comment_en"] as? String) ?: ""
        val updatedAt = (m["updated_at"] as? String) ?: ""

        val historyItems = mutableListOf<APIService.VersionHistoryItem>()
        (m["version_history"] as? List<*>)?.forEach { item ->
            val hm = item as Map<*, *>
            historyItems.add(
                APIService.VersionHistoryItem(
                    version = (hm["version"] as? String) ?: "",
                    comment = (hm["comment"] as? String) ?: "",
                    commentZh = (hm["comment_zh"] as? String) ?: "",
                    commentEn = (hm["comment_en"] as? String) ?: "",
                    createdAt = (hm["created_at"] as? String) ?: "",
                )
            )
        }

        APIService.LatestVersionResult(
            appId = appId,
            latestVersion = latestVersion,
            comment = comment,
            commentZh = commentZh,
            commentEn = commentEn,
            updatedAt = updatedAt,
            versionHistory = historyItems,
        )
    } catch (e: Exception) {
        Log.e("APIService", "getLatestVersion failed", e)
        null
    }
}
