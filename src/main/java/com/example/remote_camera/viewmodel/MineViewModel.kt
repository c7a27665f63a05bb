/*
 * Gives the "mine" page the logged-in user and VIP flag straight from AuthManager, forwards
 * membership refreshes to it, and shows short toasts through the application context.
 */
package com.example.remote_camera.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import com.example.remote_camera.util.AuthManager
import kotlinx.coroutines.flow.StateFlow

/** “我的”页面的状态：登录用户与会员状态来自 AuthManager。 */
class MineViewModel(application: Application) : AndroidViewModel(application) {
    val userId: StateFlow<String?> = AuthManager.userId
    val isVip: StateFlow<Boolean> = AuthManager.isVip()

    fun refreshMembershipStatus() = AuthManager.refreshMembershipStatus()

    fun showToast(message: String) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show()
    }
}
