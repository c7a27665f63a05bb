/*
 * Renders an email verification-code login form and runs its two network steps. Field text, status
 * message, typo-dialog flag, busy flags and a countdown live in remembered state created in
 * EmailLoginScreen and handed to the helper functions and handler objects. sendCode trims and
 * checks the address, then either raises the ".con" dialog or goes straight to proceedToSendCode,
 * which requests a code and counts down 60 seconds. The dialog's two buttons receive the same
 * email, scope, message and countdown state. verifyLogin sends email, code and device id, and
 * reports success through AuthManager and the completion callback.
 */
package com.example.remote_camera.ui.mine

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.sendVerificationCode
import com.example.remote_camera.util.verifyEmail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 邮箱验证码登录页面。
 *
 * @param onBack 关闭页面
 * @param onLoginComplete 登录成功后调用（由导航决定去会员页还是返回）
 */
@Composable
fun EmailLoginScreen(onBack: () -> Unit, onLoginComplete: () -> Unit) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // All seven states are remembered, so they survive recomposition but reset when this screen
    // leaves composition.
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val showTypoAlert = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    val isVerifying = remember { mutableStateOf(false) }
    // Seconds left before another code may be requested; 0 means no countdown is running.
    val secondsLeft = remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7))
            .clickable(remember { MutableInteractionSource() }, null, onClick = EmailLoginClearFocus(focusManager))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        EmailLoginDismissButton(onBack)
        Text(stringResource(R.string.email_login_title), fontSize = 24.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = email.value,
            onValueChange = EmailLoginEmailChangeListener(email),
            label = { Text("邮箱") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code.value,
                onValueChange = EmailLoginCodeChangeListener(code),
                label = { Text("验证码") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = EmailLoginSendCodeAction(focusManager, context, email, message, showTypoAlert, scope, isSending, secondsLeft),
                enabled = !isSending.value && secondsLeft.intValue <= 0,
                modifier = Modifier.padding(start = 12.dp).width(120.dp),
            ) { EmailLoginSendCodeLabel(isSending, secondsLeft).run { invoke() } }
        }
        // The status line takes no space until some step writes a message.
        if (message.value.isNotEmpty()) Text(message.value, color = Color.Gray, fontSize = 14.sp)
        Button(
            onClick = EmailLoginVerifyAction(focusManager, scope, email, code, message, isVerifying, onLoginComplete, onBack, context),
            enabled = !isVerifying.value,
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { EmailLoginLoginLabel(isVerifying).run { invoke() } }
    }

    // The dialog is shown while showTypoAlert is true; sendCode sets it when the trimmed address
    // ends in ".con".
    if (showTypoAlert.value) {
        AlertDialog(
            onDismissRequest = EmailLoginDismissTypoAlert(showTypoAlert),
            title = { Text("邮箱可能有误") },
            text = { Text("邮箱以 .con 结尾，是否修正为 .com？") },
            confirmButton = { EmailLoginAutoFixButton(email, showTypoAlert, scope, message, isSending, context, secondsLeft)() },
            dismissButton = { EmailLoginKeepTypoButton(showTypoAlert, scope, message, isSending, context, email, secondsLeft)() },
            containerColor = Color(0xFF3A3A3C),
            titleContentColor = Color.White,
            textContentColor = Color.White,
        )
    }
}

/** 收起键盘、检查邮箱；以 .con 结尾时先提示可能的拼写错误，否则直接发送验证码。 */
internal fun sendCode(
    focusManager: FocusManager,
    context: Context,
    email: MutableState<String>,
    message: MutableState<String>,
    showTypoAlert: MutableState<Boolean>,
    scope: CoroutineScope,
    isSending: MutableState<Boolean>,
    secondsLeft: MutableIntState,
) {
    // Clearing focus hides the keyboard before any message or dialog appears.
    focusManager.clearFocus()
    // The trimmed text is written back, so the field shows it and every later step reads the same
    // value.
    email.value = email.value.trim()
    when {
        !Patterns.EMAIL_ADDRESS.matcher(email.value).matches() -> message.value = "请输入正确的邮箱地址"
        email.value.endsWith(".con", ignoreCase = true) -> showTypoAlert.value = true
        else -> proceedToSendCode(scope, message, isSending, context, email, secondsLeft)
    }
}

/** 请求服务器发送验证码，成功后开始 60 秒倒计时。 */
internal fun proceedToSendCode(
    scope: CoroutineScope,
    message: MutableState<String>,
    isSending: MutableState<Boolean>,
    context: Context,
    email: MutableState<String>,
    secondsLeft: MutableIntState,
) {
    // Running on the main dispatcher keeps every state write on the UI thread.
    scope.launch(Dispatchers.Main) {
        isSending.value = true
        val result = APIService.sendVerificationCode(email.value)
        // The busy flag is cleared before the result is checked, so the button re-enables whether
        // sending succeeded or failed.
        isSending.value = false
        if (!result.success) {
            message.value = result.error ?: "验证码发送失败"
            return@launch
        }
        message.value = "验证码已发送至 ${email.value}"
        // From 60, the loop below takes 60 ticks of one second to reach 0, re-enabling the button.
        // Leaving composition cancels this scope, which stops the countdown.
        secondsLeft.intValue = 60
        while (secondsLeft.intValue > 0) {
            delay(1000L)
            secondsLeft.intValue--
        }
    }
}

/** 校验验证码，成功后把用户交给 AuthManager 并调用 onLoginSuccess（只导航一次）。 */
internal fun verifyLogin(
    focusManager: FocusManager,
    scope: CoroutineScope,
    email: MutableState<String>,
    code: MutableState<String>,
    message: MutableState<String>,
    isVerifying: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    onDismiss: () -> Unit,
    context: Context,
) {
    focusManager.clearFocus()
    // Blank input is rejected before any coroutine or request starts.
    if (email.value.isBlank() || code.value.isBlank()) {
        message.value = "请输入邮箱和验证码"
        return
    }
    scope.launch(Dispatchers.Main) {
        isVerifying.value = true
        // Both values are trimmed here too, because the user may edit the fields after a code was
        // sent.
        val result = APIService.verifyEmail(email.value.trim(), code.value.trim(), AuthManager.getDeviceId())
        // Copying userId into a local lets the null check below smart-cast it.
        val userId = result.userId
        // Login counts only when the response is successful and carries a user id; anything else
        // falls through to the error message.
        if (result.success && userId != null) {
            AuthManager.onLoginSuccess(userId)
            // The busy flag is cleared before the callback, which may navigate away from this
            // screen.
            isVerifying.value = false
            onLoginSuccess()
        } else {
            isVerifying.value = false
            message.value = result.error ?: "登录失败"
        }
    }
}
