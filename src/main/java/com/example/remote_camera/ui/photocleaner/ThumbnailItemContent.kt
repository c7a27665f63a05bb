/*
 * Renders one thumbnail in a lazy list, working out whether it is the current photo and whether it
 * is marked for deletion; a click makes it current.
 */
package com.example.remote_camera.ui.photocleaner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.example.remote_camera.feature.photocleaner.model.PhotoItem
import com.example.remote_camera.viewmodel.PhotoCleanerViewModel

@Composable
fun LazyItemScope.ThumbnailItemContent(index: Int, items: List<PhotoItem>, currentIndex: State<Int>, markedPhotoIds: State<Set<String>>, viewModel: PhotoCleanerViewModel) {
    val item = items[index]
    val isCurrent = index == currentIndex.value
    // Marked IDs are held as strings, so the item ID is converted to a string before the lookup.
    val isMarkedForDeletion = markedPhotoIds.value.contains(item.id.toString())

    ThumbnailItem(
        item = item,
        isCurrent = isCurrent,
        isMarkedForDeletion = isMarkedForDeletion,
        onClick = {
            viewModel.setCurrentIndex(index)
        }
    )
}
