/*
 * Maps a list index to its item's content type through contentType; an index outside items throws.
 */
package com.wellalix.app.ui.group

class GroupMemberContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
