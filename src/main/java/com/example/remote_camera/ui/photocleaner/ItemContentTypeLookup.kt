/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.example.remote_camera.ui.photocleaner

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
