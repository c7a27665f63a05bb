package com.example.remote_camera.feature.photocleaner

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.example.remote_camera.feature.photocleaner.model.PhotoCleanerFilter
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import com.example.remote_camera.ui.photocleaner.FlyingOutPhotoCard
import com.example.remote_camera.ui.photocleaner.SwipeablePhotoCard
import com.example.remote_camera.ui.photocleaner.ThumbnailItemContent
import com.example.remote_camera.ui.photocleaner.backNavigationIcon
import com.example.remote_camera.ui.photocleaner.photoContentTypeLookup
import com.example.remote_camera.ui.photocleaner.photoKeyLookup
import com.example.remote_camera.viewmodel.PhotoCleanerViewModel

/**
 * 逐张审核范围内的照片：左滑标记删除，右滑保留；底部缩略图条可跳转，按钮删除已标记的照片。
 * 没有筛选器（如 id 无法解析）时审核所有照片。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoCleanerScreen(
    navController: NavController,
    initialFilter: PhotoCleanerFilter?,
    viewModel: PhotoCleanerViewModel = viewModel(),
) {
    val context = LocalContext.current
    val filter = initialFilter ?: PhotoCleanerFilter.All
    LaunchedEffect(filter) { viewModel.load(filter) }

    val photos by viewModel.photos.collectAsState()
    val currentIndex = viewModel.currentIndex.collectAsState()
    val markedPhotoIds = viewModel.markedPhotoIds.collectAsState()
    val markedTotalSize by viewModel.markedTotalSize.collectAsState()
    val isDeleting by viewModel.isDeleting.collectAsState()
    // 正在飞出的卡片：照片、松手时的位移和角度
    var flyingOut by remember { mutableStateOf<Triple<PhotoItem, Float, Float>?>(null) }
    val thumbnailState = rememberLazyListState()
    LaunchedEffect(currentIndex.value, photos.size) {
        if (currentIndex.value < photos.size) thumbnailState.animateScrollToItem(currentIndex.value)
    }
    val bg = Color(0xFFF2F2F7)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(filter.getLocalizedTitle(), fontWeight = FontWeight.SemiBold)
                        Text("${minOf(currentIndex.value + 1, photos.size)} / ${photos.size}", fontSize = 13.sp, color = Color.Gray)
                    }
                },
                navigationIcon = { IconButton(onClick = { navController.popBackStack() }, content = backNavigationIcon) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = bg),
            )
        },
        containerColor = bg,
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                val photo = photos.getOrNull(currentIndex.value)
                if (photo != null) {
                    key(photo.id) {
                        SwipeablePhotoCard(photo = photo, onSwipe = { direction, offset, rotation ->
                            flyingOut = Triple(photo, offset, rotation)
                            viewModel.onSwipe(direction)
                        })
                    }
                } else {
                    Text(if (photos.isEmpty()) "没有照片" else "已看完所有照片", color = Color.Gray)
                }
                flyingOut?.let { (flying, offset, rotation) ->
                    key(flying.id) { FlyingOutPhotoCard(flying, offset, rotation, onFinished = { flyingOut = null }) }
                }
            }
            Text("左滑标记删除 · 右滑保留", fontSize = 13.sp, color = Color.Gray)
            LazyRow(state = thumbnailState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    count = photos.size,
                    key = photoKeyLookup({ _, item -> item.id }, photos),
                    contentType = photoContentTypeLookup(photos),
                ) { index -> ThumbnailItemContent(index, photos, currentIndex, markedPhotoIds, viewModel) }
            }
            Button(
                onClick = viewModel::deleteMarkedPhotos,
                enabled = markedPhotoIds.value.isNotEmpty() && !isDeleting,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("删除已标记的 ${markedPhotoIds.value.size} 张（${Formatter.formatShortFileSize(context, markedTotalSize)}）")
            }
        }
    }
}
