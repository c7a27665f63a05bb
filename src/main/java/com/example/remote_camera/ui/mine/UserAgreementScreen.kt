/*
 * Shows the user agreement as a static page. A header row holds a back button and the localized
 * title, and the agreement body comes from a constant string. Only the body scrolls, so the header
 * stays in place.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R

/**
 * 用户协议页面：顶部返回箭头，下方为协议正文。
 */
@Composable
fun UserAgreementScreen(onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                // The back arrow is a shared prebuilt composable lambda, invoked directly with the
                // current composer.
                UserAgreementScreenParts.backIcon(currentComposer, 0)
            }
            Text(stringResource(R.string.user_agreement), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // The scroll modifier sits on the body text alone, and the padding inside it scrolls with
        // the text.
        Text(
            text = USER_AGREEMENT_TEXT,
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
            fontSize = 14.sp,
            lineHeight = 22.sp,
            color = Color.Black.copy(alpha = 0.8f),
        )
    }
}

/**
 * A raw triple-quoted string keeps its line breaks exactly as written, so each blank line becomes
 * a paragraph gap on screen.
 */
private const val USER_AGREEMENT_TEXT = """欢迎使用本应用。请您在使用前仔细阅读本协议，使用本应用即表示您同意本协议的全部内容。

一、服务内容
本应用提供视频抽帧、视频片段与实况照片导出、补光自拍、照片清理等功能。您的照片和视频只在本机处理，不会上传到服务器。

二、账号
您可以通过邮箱验证码或微信登录。请妥善保管您的账号，因您自身原因造成的账号信息泄露由您自行承担。

三、会员服务
部分功能需开通会员后使用，会员权益、价格与期限以会员页面展示为准，付款后会员权益立即生效。

四、用户行为
您应遵守法律法规，不得利用本应用处理侵犯他人合法权益的内容。

五、隐私保护
我们按照隐私政策收集和使用必要的信息，详见隐私政策。

六、协议变更
我们可能适时修订本协议，修订后的协议将在应用内公布，您继续使用即视为接受修订后的协议。"""
