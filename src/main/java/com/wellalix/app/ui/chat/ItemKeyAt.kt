/*
 * Turns a per-item key function into a lookup by index over a fixed item list; an out-of-range
 * index throws.
 */
package com.wellalix.app.ui.chat

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
