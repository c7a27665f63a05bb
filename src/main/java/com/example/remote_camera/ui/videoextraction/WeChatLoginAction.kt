/*
 * Starts WeChat login through WeChatManager, and does nothing when WeChat is not installed.
 */
package com.example.remote_camera.ui.videoextraction

import com.example.remote_camera.util.WeChatManager

internal object WeChatLoginAction : () -> Unit {
    override fun invoke() {
        if (!WeChatManager.isWeChatInstalled()) {
            return
        }
        WeChatManager.login()
    }
}
