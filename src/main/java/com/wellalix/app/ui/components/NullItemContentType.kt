/*
 * Gives null as the content type for every index, but reads items[index] first, so an out-of-range
 * index still throws.
 */
package com.wellalix.app.ui.components

private class NullItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
