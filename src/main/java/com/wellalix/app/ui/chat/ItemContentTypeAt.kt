/*
 * Turns a per-item content-type function into a lookup by index over a fixed item list.
 */
package com.wellalix.app.ui.chat

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
