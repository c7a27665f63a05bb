/*
 * Holds the app's web URLs and opens one in whatever app handles ACTION_VIEW. A failure, such as
 * no app to handle the link, is logged and shown as a short Toast instead of being thrown.
 */
package com.example.remote_camera.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.example.remote_camera.R

/**
 * 网页打开工具：隐私政策、用户协议与官网链接
 */
object WebHelper {
    const val privacyPolicyUrl = "https://app.example/privacy-policy"
    const val userTermsUrl = "https://app.example/user-terms"
    private const val officialWebsiteUrl = "https://app.example/"

    /**
     * 用系统浏览器打开网页；没有可处理的应用时提示无法打开
     */
    fun openWebPage(context: Context, url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start an activity from a non-Activity context, such
            // as the application context.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            LogHelper.e("WebHelper", "Failed to open $url", e)
            Toast.makeText(context, R.string.cannot_open_link, Toast.LENGTH_SHORT).show()
        }
    }

    fun openOfficialWebsite(context: Context) {
        openWebPage(context, officialWebsiteUrl)
    }
}
