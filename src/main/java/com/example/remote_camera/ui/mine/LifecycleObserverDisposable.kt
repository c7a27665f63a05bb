/*
 * Holds a lifecycle owner and one observer; when returned from a DisposableEffect, its dispose
 * removes that observer so it no longer receives lifecycle events.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 离开组合时从 [LifecycleOwner] 的生命周期中移除 [LifecycleEventObserver]。
 */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
