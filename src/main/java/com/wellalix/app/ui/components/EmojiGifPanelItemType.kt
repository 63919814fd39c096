/*
 * Maps any list index to a null result, but reading items[index] first makes an out-of-range index
 * throw.
 */
package com.wellalix.app.ui.components

import com.wellalix.app.data.model.StickerPackDto

private class EmojiGifPanelItemType(val items: List<StickerPackDto>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
