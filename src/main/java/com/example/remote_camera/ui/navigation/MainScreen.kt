/*
 * Builds the app's root screen: a navigation host for every route, a bottom tab bar shown only on
 * the two top-level tabs, and the start-up dialogs for privacy consent, app updates and the iOS
 * hint. Privacy consent is stored in shared preferences, and the version check waits for it. A
 * state flag is shared with the mine, login and frame-extraction destinations; when a login
 * happens while the flag is set, MainScreen opens membership. The tab bar reports tab indices 0
 * and 1, which handleTabSelected maps to "camera" and "mine". A private helper turns a filter id
 * string into a PhotoCleanerFilter.
 */
package com.example.remote_camera.ui.navigation

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.remote_camera.R
import com.example.remote_camera.feature.photocleaner.PhotoCleanerScreen
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.ui.components.GlassStyleHintDialog
import com.example.remote_camera.ui.components.GlassStyleUpdateDialog
import com.example.remote_camera.ui.components.PrivacyAgreementDialog
import com.example.remote_camera.ui.mine.MembershipScreen
import com.example.remote_camera.ui.mine.UserAgreementScreen
import com.example.remote_camera.util.APIService
import com.example.remote_camera.util.PhotoCleanerPersistenceService
import com.example.remote_camera.util.AuthManager
import com.example.remote_camera.util.VersionChecker
import com.example.remote_camera.util.WebHelper
import com.example.remote_camera.util.getLatestVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main screen with bottom navigation bar.
 * This component manages the bottom navigation and shows/hides it based on the current route.
 */
@Composable
fun MainScreen(
    modifier: Modifier = Modifier,
) {
    val navController = rememberNavController()
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // The destination route is the declared pattern, so the photo cleaner route reads
    // "photo_cleaner?photo_cleaner_filter={photo_cleaner_filter}" and not the filled-in URI; the
    // string comparisons below rely on this.
    val currentRoute = navBackStackEntry?.destination?.route

    // Check if user has agreed to privacy policy
    val context = LocalContext.current
    val sharedPreferences = remember(context) {
        context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    }
    // Read once per composition and set again by onAgree, which restarts the version check below.
    var hasAgreedPrivacy by remember(sharedPreferences) {
        mutableStateOf(sharedPreferences.getBoolean("has_agreed_privacy", false))
    }
    // Unkeyed remember takes only the first value, so this flag is later changed only by onAgree.
    var showPrivacyDialog by remember { mutableStateOf(!hasAgreedPrivacy) }

    // Track if we need to navigate to membership after login
    val shouldNavigateToMembershipAfterLoginState = remember { mutableStateOf(false) }
    // The state object itself is handed to destinations so they can set the flag; this delegate
    // only reads and clears it here.
    var shouldNavigateToMembershipAfterLogin by shouldNavigateToMembershipAfterLoginState

    // Check if we should show update dialog
    var showUpdateDialog by remember { mutableStateOf(false) }
    var latestVersionInfo by remember { mutableStateOf<APIService.LatestVersionResult?>(null) }
    // Limits the version check to one run while this composition lives, even if the effect runs
    // again.
    var hasCheckedVersion by remember { mutableStateOf(false) }
    // Kept as a state object so checkIOSRedirectPermission can set it from a coroutine.
    val showIOSRedirectDialogState = remember { mutableStateOf(false) }
    var showIOSRedirectDialog by showIOSRedirectDialogState

    // Get coroutine scope for background operations
    val coroutineScope = rememberCoroutineScope()

    // Check for version update in background after privacy agreement
    suspend fun checkVersion() = withContext(Dispatchers.IO) {
        val currentVersion = VersionChecker.getCurrentVersion(context)
        val result = APIService.getLatestVersion(VersionChecker.getSystemLanguage(), currentVersion)
        // A null result, or a latest version that is not newer, leaves the update dialog hidden.
        if (result != null && VersionChecker.compareVersions(result.latestVersion, currentVersion ?: "0") > 0) {
            latestVersionInfo = result
            showUpdateDialog = true
        }
    }

    // Check version when privacy is agreed or first launch
    LaunchedEffect(hasAgreedPrivacy) {
        if (hasAgreedPrivacy && !hasCheckedVersion) {
            // Set before the suspending call, so a second run of the effect skips the check even
            // if this one is still in flight or was cancelled.
            hasCheckedVersion = true
            checkVersion()
        }
    }

    // Watch login state and auto-navigate to appropriate page after login
    val isUserLoggedIn by AuthManager.userId.collectAsState()
    // currentRoute is the value seen when this effect started, which is the composition in which
    // userId changed.
    LaunchedEffect(isUserLoggedIn) {
        // The flag is cleared before navigating, so a later userId change does not open membership
        // again. If the user is already logged in when the flag is set, nothing happens until
        // userId changes.
        // A login made on the login screens is followed by their own navigation.
        if (isUserLoggedIn != null && shouldNavigateToMembershipAfterLogin && currentRoute != "login" && currentRoute != "email_login") {
            // User just logged in, navigate to membership center
            shouldNavigateToMembershipAfterLogin = false
            // launchSingleTop keeps a second membership entry off the stack if it is already on
            // top.
            navController.navigate("membership") {
                launchSingleTop = true
            }
        }
    }

    // Handle tab selection
    val selectedTab = when (currentRoute) {
        "camera" -> 0
        "mine" -> 1
        else -> 0
    }

    // Any index other than 0 targets "mine", but only 0 and 1 have branches, so another index does
    // nothing.
    fun handleTabSelected(index: Int) {
        val targetRoute = if (index == 0) "camera" else "mine"
        // Don't navigate if already on the selected tab
        if (currentRoute == targetRoute) return

        when (index) {
            0 -> {
                navController.navigate("camera") {
                    // Pops everything above the camera start destination and saves that state, so
                    // the stack stays camera plus at most one tab; restoreState brings back the
                    // saved stack of the tab being opened.
                    popUpTo("camera") { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
            1 -> {
                navController.navigate("mine") {
                    popUpTo("camera") { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
    }

    // Show privacy agreement dialog if not agreed
    if (showPrivacyDialog) {
        // Drawn over the Scaffold until agreed. apply() writes to disk in the background; the
        // in-memory flag change is what restarts the version-check effect.
        PrivacyAgreementDialog(
            onAgree = {
                sharedPreferences.edit().putBoolean("has_agreed_privacy", true).apply()
                hasAgreedPrivacy = true
                showPrivacyDialog = false

                // Show iOS redirect hint after privacy agreement, when the server allows it
                coroutineScope.launch {
                    // The coroutine runs in MainScreen's scope and is cancelled if MainScreen
                    // leaves composition before it finishes.
                    checkIOSRedirectPermission(showIOSRedirectDialogState)
                }
            },
            onReject = {
                // Exit app if user disagrees
                (context as? ComponentActivity)?.finish()
            }
        )
    }

    // Show update dialog if update is available
    if (showUpdateDialog && latestVersionInfo != null) {
        // The null check above makes this non-null; it is copied to a val so the lambdas below see
        // one value.
        val versionInfo = latestVersionInfo!!
        // Confirming only opens the website; the dialog stays until onDismiss is called.
        GlassStyleUpdateDialog(
            onDismiss = { showUpdateDialog = false },
            latestVersion = versionInfo.latestVersion,
            versionHistory = versionInfo.versionHistory,
            onConfirmUpdate = {
                WebHelper.openOfficialWebsite(context)
            }
        )
    }

    // innerPadding includes the bottom bar height when it is shown, so NavHost content is not
    // covered by it.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            // Show bottom navigation on top-level tabs (camera and mine)
            if (currentRoute == "camera" || currentRoute == "mine") {
                BottomNavigationBar(
                    selectedTab = selectedTab,
                    onTabSelected = ::handleTabSelected
                )
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = "camera",
            modifier = Modifier.padding(innerPadding),
        ) {
            // Each route helper returns a content lambda, which is called here with the
            // AnimatedContentScope receiver and the back stack entry.
            composable("camera") { CameraRouteContent(navController).invoke(this, it) }
            // The same flag state goes to mine, login, email_login and frame extraction; any of
            // them can set it so the login effect above opens membership.
            composable("mine") { MineDestination(navController, shouldNavigateToMembershipAfterLoginState).invoke(this, it) }
            composable("membership") {
                MembershipScreen(onDismiss = { navController.popBackStack() })
            }
            composable("login") { LoginOptionsDestination(navController, shouldNavigateToMembershipAfterLoginState).invoke(this, it) }
            composable("email_login") { EmailLoginDestination(navController, shouldNavigateToMembershipAfterLoginState).invoke(this, it) }
            composable("user_agreement") { UserAgreementScreen(onBack = { navController.popBackStack() }) }
            composable("video_selector") { VideoSelectorDestination(navController).invoke(this, it) }
            // video_uri is an optional query argument; the route matches with or without it.
            composable("video_frame_extraction?video_uri={video_uri}") {
                VideoFrameExtractionDestination(navController, shouldNavigateToMembershipAfterLoginState).invoke(this, it)
            }
            composable("fill_light") { FillLightDestination(navController).invoke(this, it) }
            composable("photo_cleaner_range_selection") { PhotoCleanerRangeDestination(navController).invoke(this, it) }
            // A missing argument gives a null initialFilter; the string is parsed by
            // PhotoCleanerPersistenceService.parseFilter, not by parseFilterFromId below.
            composable("photo_cleaner?photo_cleaner_filter={photo_cleaner_filter}") { backStackEntry ->
                val initialFilter = backStackEntry.arguments?.getString("photo_cleaner_filter")?.let { PhotoCleanerPersistenceService.parseFilter(it) }
                PhotoCleanerScreen(navController = navController, initialFilter = initialFilter)
            }
        }
    }

    // iOS redirect hint dialog
    if (showIOSRedirectDialog) {
        GlassStyleHintDialog(
            onDismiss = { showIOSRedirectDialog = false },
            title = null,
            message = stringResource(R.string.ios_redirect_dialog_message),
            confirmText = stringResource(R.string.i_know),
            onConfirm = { showIOSRedirectDialog = false }
        )
    }
}

/**
 * White bar with a divider and a 40dp row of two equal-weight tabs; index 0 is camera and 1 is
 * mine, matching handleTabSelected. Bottom safe-drawing insets pad the whole column, so the tabs
 * sit above the system navigation area.
 */
@Composable
private fun BottomNavigationBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 最上面的淡线
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFFE0E0E0)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // 相机 Tab
            TabItem(
                text = stringResource(R.string.tab_camera),
                isSelected = selectedTab == 0,
                onClick = { onTabSelected(0) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                underlineWidth = 30.dp,
                underlineHeight = 3.dp,
                textSpacing = 6.dp,
            )
            // 我的 Tab
            TabItem(
                text = stringResource(R.string.tab_mine),
                isSelected = selectedTab == 1,
                onClick = { onTabSelected(1) },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize(),
                underlineWidth = 30.dp,
                underlineHeight = 3.dp,
                textSpacing = 6.dp,
            )
        }
    }
}

/**
 * The whole weighted cell is clickable. Selected text is black and SemiBold, while unselected text
 * is black at half alpha.
 */
@Composable
private fun TabItem(
    text: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    underlineWidth: Dp,
    underlineHeight: Dp,
    textSpacing: Dp,
) {
    val textColor = if (isSelected) Color.Black else Color.Black.copy(alpha = 0.5f)
    val fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
    val underlineColor = Color(0xFFFFC0CB)

    Box(
        modifier = modifier
        .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // 内部 Column：包含 文字和横线，并垂直居中
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxSize()
        ) {
            Text(
                text = text,
                color = textColor,
                fontSize = 16.sp,
                fontWeight = fontWeight
            )
            Spacer(Modifier.height(textSpacing))

            // The underline is always laid out and only turns transparent when unselected, so the
            // text keeps its position when selection changes. RoundedCornerShape(50) is a
            // percentage, which rounds the 3dp bar into a pill.
            Box(
                modifier = Modifier
                    .height(underlineHeight)
                    .width(underlineWidth)
                    .clip(RoundedCornerShape(50))
                    .background(if (isSelected) underlineColor else Color.Transparent)
            )
        }
    }
}

/**
 * "photo-cleaner-filter-all" gives All. Otherwise the prefix is removed and the rest is split on
 * "-": two parts give Month, three give Day, and any other count gives null. For example,
 * "photo-cleaner-filter-7-3" becomes ["7", "3"] and then Month(7, 3).
 */
private fun parseFilterFromId(filterId: String): PhotoCleanerFilter? {
    if (filterId == "photo-cleaner-filter-all") {
        return PhotoCleanerFilter.All
    }

    // removePrefix leaves a string without the prefix unchanged, so "7-3" also parses. An empty
    // rest splits into one empty part and yields null.
    val filterParts = filterId.removePrefix("photo-cleaner-filter-").split("-")
    return try {
        when (filterParts.size) {
            2 -> PhotoCleanerFilter.Month(filterParts[0].toInt(), filterParts[1].toInt())
            3 -> PhotoCleanerFilter.Day(
                filterParts[0].toInt(),
                filterParts[1].toInt(),
                filterParts[2].toInt()
            )
            else -> null
        }
    } catch (_: NumberFormatException) {
        // A non-numeric part, or an empty part from a doubled "-", fails toInt and gives null
        // instead of throwing.
        null
    }
}
