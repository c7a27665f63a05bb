/*
 * Builds a Jetpack Compose login-method chooser. LoginOptionsScreen wraps LoginOptionsContent in a
 * Scaffold with a close button and a shared light grey background. The content shows two
 * full-width white buttons. The WeChat button checks WeChatManager.isWeChatInstalled() on each tap
 * and calls either onWeChatNotInstalled or onWeChatLoginClick, while the email button calls
 * onEmailLoginClick. The content can be reused on its own, with its title hidden or resized, and
 * callers handle all navigation.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.remote_camera.R
import com.example.remote_camera.util.WeChatManager

/**
 * 登录选项页面（上下全屏布局，极简清爽）
 *
 * @param onDismiss 点击返回
 * @param onEmailLoginClick 进入邮箱登录
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginOptionsScreen(
    onDismiss: () -> Unit,
    onWeChatLoginClick: () -> Unit,
    onEmailLoginClick: () -> Unit,
    onWeChatNotInstalled: (() -> Unit)? = null
) {
    // bg is applied to both the top bar and the scaffold container, so the bar blends into the
    // page instead of taking the theme's default surface color.
    val bg = Color(0xFFF2F2F7) // 浅灰背景
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.select_login_method), fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.back)) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg)
            )
        },
        containerColor = bg
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
            // Only the three click callbacks are passed on, and showTitle keeps its default of
            // true, so this screen shows the title both in the top bar and in the content.
            LoginOptionsContent(onWeChatLoginClick, onEmailLoginClick, onWeChatNotInstalled)
        }
    }
}

/**
 * 登录选项内容区。
 */
@Composable
fun LoginOptionsContent(
    onWeChatLoginClick: () -> Unit,
    onEmailLoginClick: () -> Unit,
    onWeChatNotInstalled: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
    titleFontSize: androidx.compose.ui.unit.TextUnit = 24.sp,
    titleSpacing: Dp = 40.dp
) {
    // The column only fills width and wraps its height, so the parent Box's Center alignment
    // places the whole stack in the middle of the screen vertically.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // titleSpacing is added both above and below the title, so the default 40.dp leaves 80.dp
        // of space around it in total.
        if (showTitle) {
            Spacer(modifier = Modifier.height(titleSpacing))
            Text(
                text = stringResource(R.string.select_login_method),
                color = Color.Black,
                fontSize = titleFontSize,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(titleSpacing))
        }

        // clip comes before clickable, so the ripple stays inside the 12.dp rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    // The install check runs at tap time rather than during composition, so
                    // installing or removing WeChat while the screen is open takes effect on the
                    // next tap. If onWeChatNotInstalled is null, the tap does nothing.
                    if (!WeChatManager.isWeChatInstalled()) {
                        onWeChatNotInstalled?.invoke(); return@clickable
                    }
                    onWeChatLoginClick()
                }
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.wechat_login),
                color = Color.Black,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Uses the same 56.dp rounded white style as the WeChat button, but calls
        // onEmailLoginClick with no precondition.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable { onEmailLoginClick() }
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.email_login_title),
                color = Color.Black,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
