package com.example.remote_camera.ui.mine

/**
 * Same empty body as MineScreenAction1, but a distinct object, so not equal to it.
 */
@Suppress("NOTHING_TO_INLINE")
internal object MineScreenAction2 : () -> Unit {
    override fun invoke() {}
}
