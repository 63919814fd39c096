/*
 * Turns an item key lambda into an index-based one; out-of-range indices throw.
 */
package com.wellalix.app.ui.clips

private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
