/*
 * Forwards each invocation to onWeChatNotInstalled, or does nothing when that callback is null.
 */
package com.example.remote_camera.ui.components

private class LoginOptionsWeChatNotInstalled(
    private val onWeChatNotInstalled: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        onWeChatNotInstalled?.invoke()
    }
}
