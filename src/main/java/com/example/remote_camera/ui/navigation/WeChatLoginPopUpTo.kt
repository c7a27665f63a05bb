/*
 * Configures popUpTo so the target destination itself is also removed from the back stack.
 */
package com.example.remote_camera.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object WeChatLoginPopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
