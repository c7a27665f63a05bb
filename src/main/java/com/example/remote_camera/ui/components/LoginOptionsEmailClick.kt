/*
 * Zero-argument callback that calls onDismissRequest first, then onEmailLoginClick, once each per
 * invocation.
 */
package com.example.remote_camera.ui.components

//邮箱登录
private class LoginOptionsEmailClick(
    private val onDismissRequest: () -> Unit,
    private val onEmailLoginClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismissRequest()
        onEmailLoginClick()
    }

}
