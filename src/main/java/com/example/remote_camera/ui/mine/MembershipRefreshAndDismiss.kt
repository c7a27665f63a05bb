/*
 * Refreshes the membership status through AuthManager, then calls onDismiss, in that order.
 */
package com.example.remote_camera.ui.mine

import com.example.remote_camera.util.AuthManager

class MembershipRefreshAndDismiss(
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        AuthManager.refreshMembershipStatus()
        onDismiss()
    }
}
