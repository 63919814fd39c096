/*
 * Maps a grid index to the content type of its emoji string.
 */
package com.wellalix.app.ui.components

internal class EmojiGifItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
