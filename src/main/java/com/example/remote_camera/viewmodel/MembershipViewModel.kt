/*
 * Holds the membership purchase state. init loads the product list once. selectProduct records the
 * user's pick. createOrder requests a WeChat order for that pick and remembers its order number.
 * checkPaymentStatus later asks the server whether that order was paid, and it does nothing until
 * a createOrder response has carried order data. Network calls run on Dispatchers.IO, and results
 * are published through read-only StateFlows.
 */
package com.example.remote_camera.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.remote_camera.model.Order
import com.example.remote_camera.model.Product
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.createOrder
import com.example.remote_camera.util.fetchProducts
import com.example.remote_camera.util.getOrderStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MembershipViewModel : ViewModel() {
    // 商品列表
    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products.asStateFlow()

    /**
     * Starts true so the screen shows loading before init's request ends; init clears it after
     * success and failure alike.
     */
    private val _isLoadingProducts = MutableStateFlow(true)
    val isLoadingProducts: StateFlow<Boolean> = _isLoadingProducts.asStateFlow()

    // 选中的商品，"" 表示未选
    private val _selectedProductId = MutableStateFlow("")
    val selectedProductId: StateFlow<String> = _selectedProductId.asStateFlow()

    // 是否正在创建订单
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * This is the same flow AuthManager updates, so a login made elsewhere is seen here;
     * createOrder reads its current value.
     */
    val userId: StateFlow<String?> = AuthManager.userId

    // 最近创建的订单号，支付结果回来后用它向服务器确认
    private var currentOrderNo: String? = null

    init {
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { APIService.fetchProducts() }
            if (resp.success) _products.value = resp.data ?: emptyList() else showToast(resp.message ?: "获取会员套餐失败")
            _isLoadingProducts.value = false
        }
    }

    fun selectProduct(productId: String) {
        _selectedProductId.value = productId
    }

    /**
     * 显示 Toast 消息，2秒后自动消失
     */
    fun showToast(message: String) {
        viewModelScope.launch {
            _toastMessage.value = message
            delay(2000)
            _toastMessage.value = null
        }
    }

    /**
     * 为选中的商品创建微信支付订单，结果交给 onResult
     */
    fun createOrder(onResult: (APIService.ApiResponse<Order>) -> Unit) {
        // With no logged-in user the call returns at once and onResult is never invoked.
        val uid = userId.value ?: return
        viewModelScope.launch {
            _isLoading.value = true
            val resp = withContext(Dispatchers.IO) { APIService.createOrder(uid, _selectedProductId.value, "wechat") }
            _isLoading.value = false
            // Only a response carrying order data replaces the remembered number; a failed call
            // keeps the previous one.
            resp.data?.let { currentOrderNo = it.orderNo }
            onResult(resp)
        }
    }

    /**
     * 向服务器确认最近订单的支付状态，已支付才调用 onPaid
     */
    fun checkPaymentStatus(onPaid: () -> Unit) {
        val orderNo = currentOrderNo ?: return
        viewModelScope.launch {
            val resp = withContext(Dispatchers.IO) { APIService.getOrderStatus(orderNo) }
            // pay_status is accepted as a number or as text: 1, 1.0 and "1" all give 1, while
            // "1.0" or a missing key give null and count as unpaid.
            val payStatus = when (val s = resp.data?.get("pay_status")) {
                is Number -> s.toInt()
                is String -> s.toIntOrNull()
                else -> null
            }
            if (payStatus == 1) onPaid() else showToast(resp.message ?: "订单未支付")
        }
    }
}
