/*
 * Adapts a two-argument key function into an index-only lookup over items.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoItem

internal fun photoKeyLookup(key: (Int, PhotoItem) -> Any, items: List<PhotoItem>): (Int) -> Any {
    return { index -> key(index, items[index]) }
}
