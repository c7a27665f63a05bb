/*
 * Provides one shared callback that ignores every call and returns Unit.
 */
package com.example.remote_camera.ui.navigation

/** No-op callback. */
@Suppress("RemoveCurlyBracesFromTemplate")
internal object DoNothing : () -> Unit {
    override fun invoke() = Unit
}
