/*
 * Immutable value holding a product's identifier, integer type code and amount.
 */
package com.example.remote_camera.model

data class Product(val productId: String, val productType: Int, val amount: Double)
