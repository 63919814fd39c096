/*
 * Turns a per-peer content-type function into a lookup by position in items. The index must lie
 * within items.
 */
package com.wellalix.app.ui.stars

class StarsGiftSheetItemContentTypeAt(
    private val contentType: (StarsGiftPeer) -> Any?,
    private val items: List<StarsGiftPeer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
