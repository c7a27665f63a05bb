package com.example.remote_camera.ui.mine

/**
 * Same empty body as MineScreenAgreementNoOp, but a distinct object, so not equal to it.
 */
internal object MineScreenMembershipNoOp : () -> Unit {
    override fun invoke() {}
}
