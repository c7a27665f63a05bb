/*
 * Lets the user pick which range of photos to clean: an unfinished cleanup, all photos, or a month
 * row that can open into per-day rows. The screen first makes sure the photo-read permission is
 * held, asking on first display and showing a fading explanation meanwhile. Once the permission is
 * held, the view model is asked to load the pending marks and range summaries. Each row reports
 * its chosen PhotoCleanerFilter through onNavigateToPhotoCleaner. Month expansion and loaded day
 * lists are kept in local remembered state shared with the item-content object.
 */
package com.example.remote_camera.ui.photocleaner

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerRangeSummary
import com.example.remote_camera.util.PermissionManager
import com.example.remote_camera.viewmodel.PhotoCleanerRangeSelectionViewModel

/** 读取相册照片所需的权限：Android 13 起为 READ_MEDIA_IMAGES。 */
internal val photoPermission =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
    else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * 选择清理范围：未完成的清理、所有照片、按月份（可展开到日期）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoCleanerRangeSelectionScreen(
    onNavigateToPhotoCleaner: (PhotoCleanerFilter) -> Unit,
    onBackClick: () -> Unit,
    viewModel: PhotoCleanerRangeSelectionViewModel = viewModel(),
) {
    val context = LocalContext.current
    // The permission is checked once when this state is first remembered; after that only the
    // launcher callback updates it.
    var hasPermission by remember { mutableStateOf(PermissionManager.hasPermission(context, photoPermission)) }
    var showPermissionExplanation by remember { mutableStateOf(false) }
    // Whatever the user answers, the explanation banner is hidden once the system dialog returns.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        hasPermission = isGranted
        showPermissionExplanation = false
    }
    // Runs only on first composition. The explanation is shown just before the system dialog
    // opens, so both are visible together.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            showPermissionExplanation = true
            permissionLauncher.launch(photoPermission)
        }
    }
    // 每次回到本页都重新读取，这样从清理页返回后能看到最新的标记和照片数
    LaunchedEffect(hasPermission) { if (hasPermission) viewModel.load() }

    val pendingMarks by viewModel.pendingMarks.collectAsState()
    // This is kept as a State object instead of a delegated value, and is passed whole to the
    // summary card item.
    val allSummary = viewModel.allSummary.collectAsState()
    val monthSummaries by viewModel.monthSummaries.collectAsState()
    // The set of expanded month keys; an empty set means every month starts collapsed.
    val expandedMonths = remember { mutableStateOf(setOf<String>()) }
    // Day summaries cached per month key. This state is shared with the item-content object, which
    // receives it below.
    val daySummaries = remember { mutableStateOf(mapOf<String, List<PhotoCleanerRangeSummary>>()) }
    val bg = Color(0xFFF2F2F7)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("照片清理", fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBackClick, content = backNavigationIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        containerColor = bg,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            if (hasPermission) {
                // One content object serves every month row, and each row calls it with its own
                // index.
                val itemContent = PhotoCleanerRangeItemContent(
                    monthSummaries, expandedMonths, onNavigateToPhotoCleaner, daySummaries, viewModel,
                )
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The unfinished-cleanup row exists only while the view model reports pending
                    // marks.
                    pendingMarks?.let { pending ->
                        item { with(PendingMarksItem(pending, onNavigateToPhotoCleaner)) { Content() } }
                    }
                    item { with(RangeSummaryCardItem(allSummary, onNavigateToPhotoCleaner)) { Content() } }
                    // Each row's key is its summary id. Stable keys keep a row's state attached to
                    // it when the list changes, and LazyColumn requires the keys to be unique.
                    items(
                        count = monthSummaries.size,
                        key = ItemKeyLookup({ (it as PhotoCleanerRangeSummary).id }, monthSummaries),
                        contentType = ItemContentTypeLookup(DefaultContentType, monthSummaries),
                    ) { index -> itemContent(this, index) }
                }
            } else {
                // Without the permission, the list is replaced by a centered prompt.
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("需要相册权限才能清理照片", color = Color.Black)
                    // The button asks for the permission again through the same launcher, so a
                    // grant updates hasPermission and starts loading.
                    Button(onClick = { permissionLauncher.launch(photoPermission) }, content = grantPermissionButtonContent)
                }
            }
            // Declared last in the Box, so it draws over the list or prompt. It fades in and out
            // over 300 ms and is visible only while the explanation flag is set and the permission
            // is still missing.
            AnimatedVisibility(
                visible = showPermissionExplanation && !hasPermission,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp),
                enter = fadeIn(animationSpec = tween(300)),
                exit = fadeOut(animationSpec = tween(300)),
                content = storagePermissionExplanation,
            )
        }
    }
}
