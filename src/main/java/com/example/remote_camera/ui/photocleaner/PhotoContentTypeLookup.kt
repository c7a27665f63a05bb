/*
 * Builds a content-type lookup that returns null for every valid index.
 */
package com.example.remote_camera.ui.photocleaner

import com.example.remote_camera.feature.photocleaner.model.PhotoItem

internal fun photoContentTypeLookup(items: List<PhotoItem>): (Int) -> Any? = { 
    items[it]
    null
}
