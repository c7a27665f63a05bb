/*
 * A lifecycle observer that asks the view model to refresh membership status each time the owner
 * resumes.
 */
package com.example.remote_camera.ui.mine

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.example.remote_camera.viewmodel.MineViewModel

/** 页面恢复（ON_RESUME）时刷新会员状态 */
internal class RefreshOnResumeObserver(
    private val viewModel: MineViewModel
) : LifecycleEventObserver {
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
        // Other events are ignored, so each resume triggers one refresh.
        if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshMembershipStatus()
    }
}
