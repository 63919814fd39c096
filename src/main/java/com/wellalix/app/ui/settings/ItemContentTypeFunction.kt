/*
 * Maps a list index to its item's content type; bad indexes throw.
 */
package com.wellalix.app.ui.settings

class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
