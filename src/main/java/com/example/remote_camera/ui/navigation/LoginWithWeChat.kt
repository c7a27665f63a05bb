/*
 * Starts WeChat login only when WeChatManager reports the app installed, and otherwise does
 * nothing.
 */
package com.example.remote_camera.ui.navigation

import com.example.remote_camera.util.WeChatManager

internal object LoginWithWeChat : () -> Unit {
    override fun invoke() {
        if (WeChatManager.isWeChatInstalled()) {
            WeChatManager.login()
        }
    }
}
