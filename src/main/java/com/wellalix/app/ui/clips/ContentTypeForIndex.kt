/*
 * Turns an item content-type lambda into a lookup by list index.
 */
package com.wellalix.app.ui.clips

private class ContentTypeForIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
