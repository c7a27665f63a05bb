/*
 * Shows a muted, looping video in a square at the top, with a scrollable sheet below it holding
 * plan cards, notes, links, a terms checkbox and a pay button. Products, the selection, loading
 * flags, the toast text and the user id all come from MembershipViewModel as flows. Only the
 * checkbox and the shake flag are local state. Once products finish loading and nothing is
 * selected, the cheapest plan is picked. Pressing the button checks terms, login, selection and
 * whether WeChat is installed, in that order; it then has the view model create an order and
 * passes a successful order to a payment starter.
 */
package com.example.remote_camera.ui.mine

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.remote_camera.R
import com.example.remote_camera.model.Product
import com.example.remote_camera.util.WeChatPayService
import com.example.remote_camera.util.WebHelper
import com.example.remote_camera.viewmodel.MembershipViewModel
import kotlin.math.sin
import kotlinx.coroutines.launch

/**
 * 会员升级页面
 * 
 * 功能：
 * - 显示视频背景
 * - 展示会员套餐选项
 * - 处理支付流程
 * - 展示用户协议
 */
@Composable
fun MembershipScreen(
    modifier: Modifier = Modifier,
    viewModel: MembershipViewModel = viewModel(),
    onDismiss: () -> Unit = MembershipScreenNoOp
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Screen width in dp is used twice: as the video's height, which makes the video area square,
    // and as the top padding of the scrolling column, so the sheet starts right where the video
    // ends.
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp

    // 从ViewModel获取状态
    val products by viewModel.products.collectAsState()
    
    // 对商品列表按金额从低到高排序
    val sortedProducts = remember(products) {
        // sortedBy is stable, so products with equal amounts keep their incoming order. Because
        // the list is keyed on products, it is only sorted again when a new list is emitted, not
        // on every recomposition.
        products.sortedBy { it.amount }
    }
    
    // Each flow is collected as Compose state, so any emission recomposes the screen. A null
    // userId is what the pay button treats as "not logged in".
    val isLoadingProducts by viewModel.isLoadingProducts.collectAsState()
    val selectedProductId by viewModel.selectedProductId.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val toastMessage by viewModel.toastMessage.collectAsState()
    val userId by viewModel.userId.collectAsState()

    // 状态管理
    var agreedToTerms by remember { mutableStateOf(false) }
    // The MutableState holder is kept as its own value, and the next line delegates to it. The
    // delegate lets the click handler write the flag directly, while the holder can be passed to
    // the reset coroutine, which can then change the flag later.
    val showTermsShakeState = remember { mutableStateOf(false) }
    var showTermsShake by showTermsShakeState

    // 默认选中第一个商品（金额最低的）
    LaunchedEffect(sortedProducts, isLoadingProducts, selectedProductId) {
        // The effect reruns whenever the list, the loading flag or the selection changes. It only
        // picks a product when nothing is selected, so a user's choice is never overwritten.
        // Clearing the selection to an empty id selects the cheapest product again.
        if (!isLoadingProducts && sortedProducts.isNotEmpty() && selectedProductId.isEmpty()) {
            // Because the list is sorted by amount, first() is the cheapest. For amounts 30, 12
            // and 98 it selects the 12 product.
            viewModel.selectProduct(sortedProducts.first().productId)
        }
    }

    // 初始化支付服务
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition. init is called
        // before the result callback is set, and the callback captures the viewModel, context and
        // onDismiss seen at that moment.
        WeChatPayService.init(context)
        // 设置支付结果回调
        WeChatPayService.setPaymentResultCallback(MembershipPaymentResultHandler(viewModel, context, onDismiss))
    }

    // 资源清理：页面销毁时释放支付回调引用
    // The payment callback is held globally. Clearing it on dispose stops a late payment
    // result from calling onDismiss or keeping this screen's context alive after the screen is
    // gone; the receiver that init registered is unregistered with it.
    DisposableEffect(Unit, MembershipScreenDisposeEffect)

    // 抖动动画
    val shakeOffset by rememberInfiniteTransition(label = "shake").animateFloat(initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ), label = "shake"
    )

    // Children of this Box are drawn in order: video, back button, scrolling content, then the
    // toast. Each one draws on top of the ones before it, which is why the toast is last.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // 视频背景区域（使用正方形）
        VideoBackground(
            modifier = Modifier
                .fillMaxWidth()
                .height(screenWidth)
                .align(Alignment.TopCenter)
        )

        // 使用Row将关闭按钮对齐到顶部左侧
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 48.dp, end = 16.dp)
                .align(Alignment.TopStart),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The button is placed in its own Row above the video so it stays fixed at the top
            // left, outside the scrolling column. It calls onDismiss directly.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .size(40.dp)
                    .background(
                        Color.White.copy(alpha = 0.5f),
                        CircleShape
                    )
            ) {
                MembershipScreenParts.backIcon(currentComposer, 0)
            }
        }

        // The padding is applied before verticalScroll, so the scroll area begins under the video,
        // and the video itself never scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = screenWidth)
                .verticalScroll(rememberScrollState())
        ) {
            // A white sheet with rounded top corners holds the plan cards, the guarantee strip,
            // the payment note and the policy links.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Color.White,
                        RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
                    )
                    .padding(top = 12.dp),
                horizontalAlignment = Alignment.Start
            ) {

                // 会员选项列表
                MembershipOptions(
                    products = sortedProducts,
                    isLoadingProducts = isLoadingProducts,
                    selectedProductId = selectedProductId,
                    onProductSelected = { productId ->
                        viewModel.selectProduct(productId)
                    }
                )

                Spacer(modifier = Modifier.height(16.dp))

                // 保障条
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .background(
                            Color(0xFFF5F5F5),
                            RoundedCornerShape(8.dp)
                        )
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color(0xFF4DB6AC)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.worry_free_purchase),
                        color = Color(0xFF4DB6AC),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.cancel_anytime),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // 支付说明
                Text(
                    text = stringResource(R.string.payment_description),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    color = Color.Gray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp
                )

                Spacer(modifier = Modifier.height(8.dp))
                // 隐私政策和用户条款链接
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // Tapping the text opens the privacy page through WebHelper. No in-app state
                    // changes.
                    Text(
                        text = stringResource(R.string.privacy_policy),
                        color = Color.Gray,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable {
                            // 打开隐私协议HTML页面
                            WebHelper.openWebPage(context, WebHelper.privacyPolicyUrl)
                        }
                    )
                    //点
                    Text(
                        text = stringResource(R.string.separator_dot),
                        color = Color.Gray,
                        fontSize = 12.sp
                    )
                    //用户协议
                    Text(
                        text = stringResource(R.string.user_agreement),
                        color = Color.Gray,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable {
                            // 打开用户协议HTML页面
                            WebHelper.openWebPage(context, WebHelper.userTermsUrl)
                        }
                    )
                }
            }
            // The terms checkbox and the pay button sit in a second, plain white column under the
            // rounded sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 协议确认
                TermsAgreement(
                    agreedToTerms = agreedToTerms,
                    onAgreedChange = { agreedToTerms = it },
                    onTermsClick = {
                        try {
                            // An ACTION_VIEW intent with an https Uri hands the agreement to
                            // whatever app handles web links. The other two links use WebHelper
                            // instead.
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://agreement.example/camfusion-retouch-vip-agreement-zh.html")
                            )
                            // startActivity throws ActivityNotFoundException if no app can handle
                            // the intent. The catch turns that, or any other exception, into a
                            // toast rather than a crash.
                            context.startActivity(intent)
                        } catch (e: Exception) {
                            viewModel.showToast(context.getString(R.string.cannot_open_link))
                        }
                    },
                    showShake = showTermsShake,
                    shakeOffset = shakeOffset
                )

                Spacer(modifier = Modifier.height(6.dp))

                // 按钮文本随选中商品变化
                val selectedProduct = sortedProducts.find { it.productId == selectedProductId }
                // The price is formatted to two decimals: a selected amount of 68.0 reads as the
                // activate text followed by "¥ 68.00". While no product matches the selected id,
                // for example during loading, only the bare activate text is shown.
                val buttonText = if (selectedProduct != null) {
                    "${stringResource(R.string.activate_pro)} ¥ ${String.format("%.2f", selectedProduct.amount)}"
                } else {
                    stringResource(R.string.activate_pro)
                }

                Button(
                    onClick = {
                        if (!agreedToTerms) {
                            // 触发抖动提示
                            showTermsShake = true
                            // The terms check comes first, so the shake and hint appear even when
                            // the user is also logged out or has no plan selected.
                            viewModel.showToast(context.getString(R.string.please_agree_terms))
                            coroutineScope.launch {
                                // The state holder itself is passed, not the Boolean read through
                                // the delegate, so this call can reset the flag that
                                // TermsAgreement reads.
                                resetMembershipTermsShake(showTermsShakeState)
                            }
                            // After the failed terms check, none of the later checks or order
                            // creation run.
                            return@Button
                        }

                        if (userId == null) {
                            // Login is checked before the product selection and the WeChat install
                            // check, so a logged-out user sees only this hint.
                            viewModel.showToast(context.getString(R.string.please_login_first))
                            return@Button
                        }

                        if (selectedProductId.isEmpty()) {
                            viewModel.showToast(context.getString(R.string.please_select_product))
                            return@Button
                        }

                        if (!WeChatPayService.isWeChatInstalled()) {
                            viewModel.showToast(context.getString(R.string.wechat_not_installed))
                            return@Button
                        }
                        // 创建订单
                        viewModel.createOrder { result ->
                            val order = result.data
                            // Payment starts only when the call reports success and also carries
                            // order data. If it fails, or succeeds with null data, a toast is
                            // shown with the server message, or the generic failure text when that
                            // message is null.
                            when {
                                result.success && order != null -> {
                                    // 开始支付流程
                                    MembershipPaymentStarter(viewModel, context)(order)
                                }

                                else -> {
                                    viewModel.showToast(
                                        result.message
                                            ?: context.getString(R.string.create_order_failed)
                                    )
                                }
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Black
                    )
                ) {
                    // While isLoading is true, a spinner replaces the label. The button itself
                    // stays enabled.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color.White
                        )
                    } else {
                        Text(
                            text = buttonText,
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Toast 提示
        toastMessage?.let { message ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The toast is a dark rounded box centred over the whole screen. It stays visible
                // for as long as the view model's toastMessage is non-null.
                Box(
                    modifier = Modifier
                        .background(
                            Color.Black.copy(alpha = 0.85f),
                            RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        text = message,
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}

/**
 * 视频背景组件
 */
@Composable
fun VideoBackground(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    // remember has no keys, so one player is built per entry into composition and reused across
    // recompositions. The DisposableEffect below is what ends its life.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            val mediaItem = MediaItem.fromUri("file:///android_asset/vid/camfusion_vip_video_zh.mp4")
            setMediaItem(mediaItem)
            // REPEAT_MODE_ONE loops the single item forever, and playWhenReady starts playback as
            // soon as prepare() has buffered enough.
            repeatMode = Player.REPEAT_MODE_ONE
            playWhenReady = true
            prepare()
            volume = 0f // 静音
        }
    }

    // 资源清理：Composable销毁时释放player
    DisposableEffect(Unit) {
        // The DisposableEffect lambda has to return a DisposableEffectResult. This call supplies
        // it, with exoPlayer as its argument, and it runs when the composable leaves composition.
        VideoBackgroundDisposable(exoPlayer)
    }

    AndroidView(
        factory = {
            PlayerView(context).apply {
                // The factory runs once per AndroidView, so the view is bound to the remembered
                // player only once. useController false hides the playback controls.
                player = exoPlayer
                useController = false
                // RESIZE_MODE_FIT keeps the video's aspect ratio inside the square area, so a
                // non-square video shows empty bands rather than being cropped.
                resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        },
        modifier = modifier
    )
}

/**
 * 会员选项列表组件
 */
@Composable
fun MembershipOptions(
    products: List<com.example.remote_camera.model.Product>,
    isLoadingProducts: Boolean,
    selectedProductId: String,
    onProductSelected: (String) -> Unit
) {
    // The loading placeholder is 140dp tall, the same height as a card, so the sections below
    // don't shift when the cards replace it.
    if (isLoadingProducts) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(140.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(color = Color.Black)
        }
    } else {
        // The row scrolls sideways, so any number of 100dp cards fits. Cards appear in the order
        // given, which here is cheapest first.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // isSelected compares ids as strings, so at most one card is highlighted while ids are
            // unique. An empty selected id matches no card.
            products.forEach { product ->
                ProductOptionCard(
                    product = product,
                    isSelected = selectedProductId == product.productId,
                    onClick = { onProductSelected(product.productId) }
                )
                // The spacer follows every card, including the last, so 12dp of space remains at
                // the end of the scroll.
                Spacer(modifier = Modifier.width(12.dp))
            }
        }
    }
}

/**
 * 商品选项卡片组件
 */
@Composable
fun ProductOptionCard(
    product: com.example.remote_camera.model.Product,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // An unselected card gets a 0dp transparent border, so the card keeps the same size whether or
    // not it is selected.
    val borderColor = if (isSelected) Color.Black else Color.Transparent
    val borderWidth = if (isSelected) 2.dp else 0.dp
    val backgroundColor = Color(0xFFF9F9F9)
    
    // 根据周期类型获取对应的周期文本
    val planPeriod = getPlanPeriod(product.productType)
    
    // 根据周期类型计算并格式化周单价：年付需除以52，周付直接使用原价
    val weeklyPriceText = when (product.productType) {
        1 -> {
            // 周单价：直接使用原价
            "¥" + String.format("%.2f", product.amount) + "/" + stringResource(R.string.period_weekly)
        }
        // For a yearly product priced 208.00, the tag reads "¥4.00" plus the weekly period text.
        // Types other than 1 and 2, including 4 (monthly), fall to the else branch and show the
        // multi-device label.
        2 -> {
            // 年度会员：周单价 = 总价 / 52
            val weeklyPrice = product.amount / 52
            "¥" + String.format("%.2f", weeklyPrice) + "/" + stringResource(R.string.period_weekly)
        }
        else -> {
            // 其他类型显示"多设备同享"
            stringResource(R.string.multi_device_share)
        }
    }
    // 永久会员的标签显示"多设备同享"
    val weeklyTag = if (product.productType == 3) {
        // Type 3 already reaches the else branch above, so for type 3 this branch gives the same
        // label; types 1 and 2 keep their per-week price text.
        stringResource(R.string.multi_device_share)
    } else {
        weeklyPriceText
    }

    // clickable comes before border in the chain, so the whole 100 by 140dp card area reacts to
    // taps, and the border is drawn over it with the same 8dp corner radius.
    Card(
        modifier = Modifier
            .width(100.dp)
            .height(140.dp)
            .clickable { onClick() }
            .border(
                borderWidth,
                borderColor,
                RoundedCornerShape(8.dp)
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor
        )
    ) {
        // SpaceBetween pins the period label to the top, the weekly tag to the bottom, and the
        // price to the middle of the card's height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = planPeriod,
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = "¥",
                    color = Color.Black,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 3.dp)
                )
                Spacer(modifier = Modifier.width(2.dp))
                // Only the number is formatted to two decimals here; the currency sign is a
                // separate smaller Text beside it, nudged up by bottom padding.
                Text(
                    text = String.format("%.2f", product.amount),
                    color = Color.Black,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // 周单价标签
            Box(
                modifier = Modifier
                    .background(
                        Color(0xFFFFE4E1),
                        RoundedCornerShape(100)
                    )
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // maxLines 1 stops a long tag, such as the multi-device text, from wrapping in the
                // narrow card.
                Text(
                    text = weeklyTag,
                    color = Color(0xFFFF416C),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * 根据周期类型获取对应的周期文本
 * @param productType 周期类型：1-周付，2-年付，3-永久会员，4-月付
 * @return 对应的周期文本
 */
@Composable
fun getPlanPeriod(productType: Int): String {
    // Any type outside 1 to 4, including 0 or negative values, gets the generic plan text instead
    // of failing.
    return when (productType) {
        1 -> stringResource(R.string.period_weekly)
        2 -> stringResource(R.string.period_yearly)
        3 -> stringResource(R.string.period_lifetime)
        4 -> stringResource(R.string.period_monthly)
        else -> stringResource(R.string.plan_default)
    }
}

/**
 * 使用协议确认组件
 */
@Composable
fun TermsAgreement(
    agreedToTerms: Boolean,
    onAgreedChange: (Boolean) -> Unit,
    onTermsClick: () -> Unit,
    showShake: Boolean,
    shakeOffset: Float
) {
    // shakeOffset runs from 0 to 1 and back every 500ms. The formula 10·t·sin(3πt) swings in dp: t
    // = 1/6 gives about +1.67, t = 0.5 gives −5, and t = 1 returns to 0. When showShake is false
    // the row rests at 0.
    val offsetX = if (showShake) {
        // 摇晃幅度随动画进度变化，使用sin函数生成左右摇晃的效果
        10f * shakeOffset * sin(3 * shakeOffset * Math.PI).toFloat()
    } else 0f

    // The offset is applied first, so the whole row, checkbox and text together, moves sideways.
    // The layout space does not change.
    Row(
        modifier = Modifier
            .offset(x = offsetX.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox shows only the agreedToTerms it receives. Toggling it calls onAgreedChange,
        // and the parent must store the new value for the tick to change.
        Checkbox(
            checked = agreedToTerms,
            onCheckedChange = onAgreedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = Color.Black,
                uncheckedColor = Color.Gray
            )
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = stringResource(R.string.read_and_agree),
            color = Color.Gray,
            fontSize = 11.sp
        )
        // Only this underlined part opens the agreement; tapping the grey lead-in text does
        // nothing.
        Text(
            text = stringResource(R.string.vip_service_agreement),
            color = Color.Black,
            fontSize = 11.sp,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { onTermsClick() }
        )
    }
}
