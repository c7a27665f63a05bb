/*
 * Gives every list index a null content type, after reading that index's item, which throws when
 * out of range.
 */
package com.example.remote_camera.ui.videoextraction

import com.example.remote_camera.util.VideoThumbnail

internal class TimelineSliderItemContentType(
    private val items: List<VideoThumbnail>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
