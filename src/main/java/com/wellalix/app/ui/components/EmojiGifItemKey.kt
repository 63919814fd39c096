/*
 * Maps a grid index to the key of the emoji there.
 */
package com.wellalix.app.ui.components

internal class EmojiGifItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
