/*
 * An empty callback for places where a () -> Unit is required.
 */
package com.example.remote_camera.ui.mine

object MembershipScreenNoOp : () -> Unit {
    override fun invoke() {}
}
