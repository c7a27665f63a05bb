package com.example.remote_camera.ui.mine

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Ends the terms shake after a short delay.
internal suspend fun resetMembershipTermsShake(showTermsShake: MutableState<Boolean>) {
    // The flag stays true for 500 ms; if the coroutine is cancelled here, it is never reset.
    delay(500)
    showTermsShake.value = false
}
