package com.example.remote_camera.shell

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.example.remote_camera.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivacyFirstStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsPrivacyDialog() {
        rule.onNodeWithText("为了向您提供更好的服务，请您阅读并了解以下信息").assertExists()
        rule.onNodeWithText("同意").assertExists()
    }
}
