/*
 * Starts a WeChat payment for an order; when WeChatPayService.pay returns false it shows the
 * payment-init-failed toast, and a true result shows nothing here.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import com.example.remote_camera.R
import com.example.remote_camera.model.Order
import com.example.remote_camera.util.WeChatPayService
import com.example.remote_camera.viewmodel.MembershipViewModel

class MembershipPaymentStarter(
    private val viewModel: MembershipViewModel,
    private val context: Context
) : (Order) -> Unit {
    override fun invoke(order: Order) {
        if (!WeChatPayService.pay(order)) {
            viewModel.showToast(context.getString(R.string.payment_init_failed))
        }
    }
}
