/*
 * A shared singleton callback that does nothing when invoked.
 */
package com.example.remote_camera.ui.mine

/** 空操作回调 */
internal object MineScreenAgreementNoOp : () -> Unit {
    override fun invoke() {}
}
