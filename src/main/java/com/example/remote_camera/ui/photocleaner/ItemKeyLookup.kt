/*
 * Turns a per-item key function into a lookup by index over a fixed list.
 */
package com.example.remote_camera.ui.photocleaner

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
