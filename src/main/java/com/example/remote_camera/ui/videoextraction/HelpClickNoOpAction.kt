/*
 * Singleton callback with no arguments whose invoke does nothing.
 */
package com.example.remote_camera.ui.videoextraction

internal object HelpClickNoOpAction : () -> Unit {
    override fun invoke() {}
}
