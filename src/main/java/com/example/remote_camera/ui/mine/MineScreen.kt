/*
 * Shows the account page: login state, membership state, the agreement entry and the cache size
 * with a clear button. The user id and VIP flag come from MineViewModel flows. The cache size is
 * computed off the main thread on first display and again after a clear. A lifecycle observer
 * registered in a DisposableEffect is built from the view model. Navigation is left entirely to
 * the callback parameters.
 */
package com.example.remote_camera.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.remote_camera.R
import com.example.remote_camera.viewmodel.MineViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * “我的”页面：登录状态、会员状态、用户协议、缓存大小与清理。
 */
@Composable
fun MineScreen(
    modifier: Modifier = Modifier,
    onNavigateToAgreement: () -> Unit = MineScreenAgreementNoOp,
    onNavigateToMembership: () -> Unit = MineScreenMembershipNoOp,
    onNavigateToLogin: () -> Unit = {},
    onLoginRequiredForMembership: () -> Unit = {},
    viewModel: MineViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val clipboard = LocalClipboardManager.current
    val userId by viewModel.userId.collectAsState()
    val isVip by viewModel.isVip.collectAsState()
    // Cache size in bytes; it stays 0 until the first background computation finishes.
    var cacheSize by remember { mutableLongStateOf(0L) }

    fun refreshCacheSize() {
        // The directory walk runs on the IO dispatcher, and the result is assigned back in the
        // composition scope so the state write happens on the main thread.
        scope.launch { cacheSize = withContext(Dispatchers.IO) { cacheDirSize(context) } }
    }

    // Keyed on Unit, so the size is computed once when the screen enters composition.
    LaunchedEffect(Unit) { refreshCacheSize() }
    // 页面恢复时刷新会员状态
    DisposableEffect(lifecycleOwner) {
        val observer = RefreshOnResumeObserver(viewModel)
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(
        modifier = modifier.background(Color(0xFFF2F2F7)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A local copy of userId lets the null check smart-cast it and fixes the value captured by
        // the click lambdas in this composition.
        val id = userId
        if (id == null) {
            MineItem(onClick = onNavigateToLogin) {
                Text("未登录", Modifier.weight(1f))
                Text(stringResource(R.string.login), color = Color(0xFF007AFF))
            }
        } else {
            MineItem {
                // The copy button puts the raw id on the clipboard, without the label text.
                Text("用户ID：$id", Modifier.weight(1f))
                IconButton(onClick = {
                    clipboard.setText(AnnotatedString(id))
                    viewModel.showToast("已复制用户ID")
                }) {
                    MineScreenParts.copyIcon(currentComposer, 0)
                }
            }
        }
        // 未登录时先登录，登录后再进入会员页
        MineItem(onClick = {
            if (id == null) {
                onLoginRequiredForMembership()
                onNavigateToLogin()
            } else {
                onNavigateToMembership()
            }
        }) {
            Text(if (isVip) "会员" else "非会员", Modifier.weight(1f))
            Text(if (isVip) "查看会员" else "开通会员", color = Color(0xFF007AFF))
        }
        MineItem(onClick = onNavigateToAgreement) {
            Text(stringResource(R.string.user_agreement), Modifier.weight(1f))
        }
        MineItem {
            // Bytes are divided twice by 1024 and printed with Locale.US, so the decimal point is
            // always a dot. For example, 5,242,880 bytes shows as "5.00 MB".
            Text("缓存 " + String.format(Locale.US, "%.2f MB", cacheSize / 1024.0 / 1024.0), Modifier.weight(1f))
            TextButton(onClick = {
                // 提示与刷新在主线程上进行
                scope.launch(Dispatchers.Main) {
                    clearCache(viewModel, context)
                    delayedRefresh { refreshCacheSize() }
                }
            }) { Text("清理缓存") }
        }
    }
}

/** 白色圆角的一行条目。 */
@Composable
private fun MineItem(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    // The row is clipped before the clickable and background are applied, so both the ripple and
    // the white fill follow the 12dp rounded corners. The padding is applied last, so it insets
    // only the content. Rows without onClick get no click handling.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .background(Color.White)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
