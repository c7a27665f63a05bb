/*
 * Handles a WeChat authorization outcome. A failure or a missing code shows a toast. Otherwise the
 * code is exchanged through AuthManager; on success the login sheet closes and non-VIP users are
 * sent to membership.
 */
package com.example.remote_camera.ui.videoextraction

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.remote_camera.R
import com.example.remote_camera.util.AuthManager
import kotlinx.coroutines.CancellationException

internal suspend fun handleWeChatLoginResult(
    context: Context?,
    success: Boolean,
    code: String?,
    onNavigateToMembership: () -> Unit,
    errorMessage: String?,
    showLoginOptionsSheet: MutableState<Boolean>
) {
    // Without a context nothing happens at all, not even the server login.
    val ctx = context ?: return
    when {
        !success || code == null -> Toast.makeText(ctx, errorMessage ?: ctx.getString(R.string.wechat_login_failed), Toast.LENGTH_SHORT).show()
        else -> {
            try {
                val result = AuthManager.weChatLogin(code)
                // An unsuccessful result leaves the sheet open and shows no message.
                if (result.success) {
                    showLoginOptionsSheet.value = false
                    val isVip = AuthManager.isVip().value
                    if (!isVip) {
                        onNavigateToMembership()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the calling coroutine still stops; any other error
                // shows only the generic failure toast.
                if (e is CancellationException) throw e
                Toast.makeText(ctx, ctx.getString(R.string.wechat_login_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
