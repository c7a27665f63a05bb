package com.example.remote_camera.util

import android.content.Context
import android.util.Log

/**
 * The app's log front: forwards to android.util.Log, tagging each line with the app's package.
 */
object LogHelper {
    private var appTag = "remote_camera"

    fun init(context: Context) {
        appTag = context.packageName
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, "[$appTag] $msg")
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, "[$appTag] $msg")
    }

    fun e(tag: String, msg: String, tr: Throwable?) {
        Log.e(tag, "[$appTag] $msg", tr)
    }
}
