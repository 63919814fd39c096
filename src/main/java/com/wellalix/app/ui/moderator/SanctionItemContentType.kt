/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.wellalix.app.ui.moderator

class SanctionItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
