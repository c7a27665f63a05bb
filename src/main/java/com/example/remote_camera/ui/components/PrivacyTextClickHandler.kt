package com.example.remote_camera.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.remote_camera.util.WebHelper

internal class PrivacyTextClickHandler(private val prefixText: String,
                                      private val linkText: String,
                                      private val context: Context,
                                      private val isChecked: MutableState<Boolean>) : ((Int) -> Unit) {
    override fun invoke(offset: Int) {
        // A click on the link part of the text opens the policy; anywhere else toggles the checkbox
        if (offset in prefixText.length..(prefixText.length + linkText.length)) {
            WebHelper.openWebPage(context, WebHelper.privacyPolicyUrl)
        } else {
            isChecked.value = !isChecked.value
        }
    }
}
