/*
 * Clears the temporary cache directory and shows a toast chosen by whether the cleanup reported
 * success.
 */
package com.example.remote_camera.ui.mine

import android.content.Context

import com.example.remote_camera.R
import com.example.remote_camera.util.CacheDirHelper
import com.example.remote_camera.viewmodel.MineViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程清理临时缓存目录，并根据结果提示成功或失败。 */
suspend inline fun clearCache(viewModel: MineViewModel, context: Context) {
    // File deletion runs on Dispatchers.IO, and the helper's Boolean result comes back to the
    // calling coroutine.
    val success = kotlinx.coroutines.withContext(Dispatchers.IO) {
        CacheDirHelper.cleanTempCacheDir(context)
    }
    if (success) {
        viewModel.showToast(context.getString(R.string.cache_cleared))
    } else {
        viewModel.showToast(context.getString(R.string.cache_clear_failed))
    }
}
