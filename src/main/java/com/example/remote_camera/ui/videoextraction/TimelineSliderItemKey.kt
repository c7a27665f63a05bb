/*
 * Maps a list index to a lazy-list key by passing the index and its thumbnail to the supplied key
 * function.
 */
package com.example.remote_camera.ui.videoextraction

import com.example.remote_camera.util.VideoThumbnail

internal class TimelineSliderItemKey(
    private val key: (Int, VideoThumbnail) -> Any,
    private val items: List<VideoThumbnail>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
