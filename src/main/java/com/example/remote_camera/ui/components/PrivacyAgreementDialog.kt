/*
 * Shows a modal privacy-policy consent dialog that can be left only through the agree or reject
 * callbacks. PrivacyAgreementDialog holds a checked flag and a shake flag. The checkbox itself can
 * only clear the checked flag, while the flag's state object is handed to PrivacyTextClickHandler
 * on the consent sentence. Tapping agree while unchecked, or trying to tick the box, sets the
 * shake flag; a LaunchedEffect turns that into a short run of horizontal offsets shared by the
 * consent row and the agree button. PermissionItem renders each icon-and-text line of the
 * scrollable policy summary.
 */
package com.example.remote_camera.ui.components

import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.remote_camera.R

/**
 * The dialog keeps no visibility state of its own, so it stays on screen for as long as the caller
 * composes it. onAgree runs only when the box is ticked, and onReject runs on any tap of the
 * reject button.
 */
@Composable
fun PrivacyAgreementDialog(
    onAgree: () -> Unit,
    onReject: () -> Unit
) {
    // The MutableState object is kept alongside the delegated variable below because
    // PrivacyTextClickHandler receives the state itself, so both read and write the same value
    // that gates the agree button.
    val isCheckedState = remember { mutableStateOf(false) }
    var isChecked by isCheckedState
    // Target horizontal offset in dp for the shake; it steps through the values in the
    // LaunchedEffect and comes to rest at 0.
    var shakeOffset by remember { mutableStateOf(0f) }
    // Set to true to request one shake; the effect resets it to false when the sequence ends.
    var shouldShake by remember { mutableStateOf(false) }
    val context = LocalContext.current
    
    // 计算最大高度 - 屏幕高度的百分之四十，最大400dp
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // Caps the scrollable summary at 40% of screen height and never above 400dp: an 800dp screen
    // gives 320dp, while a 1200dp screen gives 480dp, which is clamped to 400dp.
    val maxContentHeight = (screenHeight * 0.4f).toInt().dp.coerceAtMost(400.dp)
    
    // 震动动画
    val shakeTranslation by animateFloatAsState(
        targetValue = shakeOffset,
        animationSpec = tween(durationMillis = 50),
        label = "shake"
    )

    // Keyed on the flag, so a new request while a shake is running changes no key and does not
    // restart it. The reset to false relaunches the effect, which then does nothing.
    LaunchedEffect(shouldShake) {
        if (shouldShake) {
            listOf(0f, 10f, -10f, 10f, -10f, 0f).forEachIndexed { index, value ->
                kotlinx.coroutines.delay(index * 50L)
                shakeOffset = value
            }
            // Clearing the flag is what lets a later tap set it to true again and start another
            // shake.
            shouldShake = false
        }
    }

    // Back press and outside taps are both disabled and the dismiss lambda is empty, so the two
    // buttons are the only ways out.
    Dialog(
        onDismissRequest = { /* 禁止点击外部关闭 */ },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(16.dp)),
            color = Color.White
        ) {
            // Inside this column the summary takes weight without filling, so on short screens it
            // shrinks and scrolls while the title and the action area keep their full size.
            Column(
                modifier = Modifier
                    .padding(bottom = 52.dp)
            ) {
                // 标题区域 - 置顶
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    // The title and subtitle are fixed strings here, while the summary items come
                    // from string resources.
                    Text(
                        text = "隐私政策",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = Color.Black
                    )
                    Text(
                        text = "为了向您提供更好的服务，请您阅读并了解以下信息",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color.Black
                    )
                }

                // SingleChildScrollView 风格的滚动内容区域
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)  // 不填充剩余空间
                        .heightIn(max = maxContentHeight)
                        .verticalScroll(rememberScrollState())  // 添加垂直滚动
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 隐私承诺
                    PermissionItem(
                        icon = Icons.Default.Info,
                        text = stringResource(R.string.privacy_promise)
                    )

                    // 权限说明
                    PermissionItem(
                        icon = Icons.Default.Add,
                        text = stringResource(R.string.kotlin_service_function_1)
                    )
                    PermissionItem(
                        icon = Icons.Default.Add,
                        text = stringResource(R.string.kotlin_service_function_2)
                    )
                    PermissionItem(
                        icon = Icons.Default.Add,
                        text = stringResource(R.string.kotlin_service_function_3)
                    )
                    PermissionItem(
                        icon = Icons.Default.Add,
                        text = stringResource(R.string.kotlin_service_function_4)
                    )
                }

                // 底部操作区域 - 置底
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 协议复选框与拒绝按钮行
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset(x = shakeTranslation.dp)
                            .padding(bottom = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The checkbox can only go from checked to unchecked: a tap that would
                        // tick it shakes the row and shows the read-first toast instead, leaving
                        // isChecked false.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = { checked ->
                                if (checked) {
                                    // 如果尝试选中复选框，震动提示
                                    shouldShake = true
                                    Toast.makeText(context, "选中前请先阅读", Toast.LENGTH_SHORT).show()
                                    // Leaves the lambda before any state change, so this tap never
                                    // ticks the box.
                                    return@Checkbox
                                } else {
                                    // Unticking is allowed directly, and it also switches the
                                    // agree button back to its unchecked color.
                                    isChecked = false
                                }
                            },
                            colors = CheckboxDefaults.colors(
                                checkedColor = Color(0xFF654EF1),
                                uncheckedColor = colorResource(id = R.color.device_must_android_13),
                                checkmarkColor = Color.Black
                            )
                        )
                        // The sentence is built as a plain prefix followed by the styled policy
                        // title. PrivacyTextClickHandler is given both pieces together with the
                        // context and the checked state.
                        ClickableText(
                            buildAnnotatedString {
                                append("我已阅读并同意")
                                // The annotation tagged "policy" spans only the title text between
                                // push and pop, so offsets in the plain prefix carry no
                                // annotation.
                                withStyle(SpanStyle(color = Color(0xFF65A0FF))) {
                                    // PrivacyTextClickHandler opens the policy for a tap on this part
                                    pushStringAnnotation(
                                        tag = "policy",
                                        annotation = "https://app.example/privacy-policy"
                                    )
                                    append("《隐私政策》")
                                    // Closes the annotation pushed above so that its range ends
                                    // exactly at the end of the title.
                                    pop()
                                }
                            },
                            style = MaterialTheme.typography.bodySmall.copy(color = Color.Black),
                            modifier = Modifier.weight(1f),
                            // A tap on the rest of the sentence toggles the box: the only place
                            // isChecked can become true, so it is what enables the agree button.
                            onClick = PrivacyTextClickHandler("我已阅读并同意", "《隐私政策》", context, isCheckedState)
                        )
                        // Calls onReject straight away, whatever the checkbox state.
                        TextButton(
                            onClick = onReject
                        ) {
                            Text(
                                text = "拒绝",
                                color = Color.Black
                            )
                        }
                    }

                    // 同意按钮
                    Button(
                        onClick = {
                            if (!isChecked) {
                                // 未勾选时震动提示
                                shouldShake = true
                                // Gives the same feedback as a tap on the unticked checkbox: the
                                // row and this button shake together and the read-first toast
                                // appears.
                                Toast.makeText(context, "选中前请先阅读", Toast.LENGTH_SHORT).show()
                            } else {
                                // Reached only when isChecked is true, which the checkbox alone
                                // cannot cause.
                                onAgree()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset(x = shakeTranslation.dp),
                        shape = RoundedCornerShape(20.dp),
                        contentPadding = PaddingValues(vertical = 14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isChecked) MaterialTheme.colorScheme.primary else Color(0xFFFF3700)
                        )
                    ) {
                        // The button is never disabled, so taps while unticked reach the shake
                        // branch. Only its container color signals the state: orange-red when
                        // unticked and the theme primary once ticked.
                        Text("同意", style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        }
    }
}

/**
 * Draws one summary line, with a decorative icon at the top left and text that wraps in the
 * remaining width.
 */
@Composable
private fun PermissionItem(
    icon: ImageVector,
    text: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The 12dp end padding lies inside the 36dp size, so the glyph gets 24dp of width and the
        // gap to the text costs no extra space. The content description is null because the text
        // carries the meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(36.dp).padding(end = 12.dp),
            tint = Color.Black
        )
        // weight(1f) gives the text all the width left after the icon, so long resource strings
        // wrap instead of pushing the row wider.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = Color.Black,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
    }
}
