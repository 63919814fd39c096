/*
 * Maps an index to its item's key; the index must be within items.
 */
package com.wellalix.app.ui.clips

private class KeyForIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
