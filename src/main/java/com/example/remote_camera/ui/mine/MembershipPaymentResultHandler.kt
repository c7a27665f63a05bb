/*
 * Handles a WeChat payment outcome: on success it shows a success toast and asks the view model to
 * check payment status, and on failure it shows the result's own message.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import com.example.remote_camera.R
import com.example.remote_camera.util.WeChatPaymentResult
import com.example.remote_camera.viewmodel.MembershipViewModel

class MembershipPaymentResultHandler(
    private val viewModel: MembershipViewModel,
    private val context: Context,
    private val onDismiss: () -> Unit
) : (WeChatPaymentResult) -> Unit {
    override fun invoke(result: WeChatPaymentResult) {
        if (result.isSuccessful) {
            viewModel.showToast(context.getString(R.string.payment_success))
            // The refresh-and-dismiss step is handed to checkPaymentStatus as a callback, so the
            // view model decides when it runs.
            viewModel.checkPaymentStatus(MembershipRefreshAndDismiss(onDismiss))
        } else {
            viewModel.showToast(result.getMessage())
        }
    }
}
