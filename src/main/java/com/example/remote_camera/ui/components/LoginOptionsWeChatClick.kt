/*
 * Zero-argument callback that calls onDismissRequest, then onWeChatLoginClick; a throw from the
 * first skips the second.
 */
package com.example.remote_camera.ui.components

//微信登录
private class LoginOptionsWeChatClick(
    private val onDismissRequest: () -> Unit,
    private val onWeChatLoginClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
        onWeChatLoginClick()
    }

}
