/*
 * Gives every pack index a null content type; an out-of-range index still throws.
 */
package com.wellalix.app.ui.components

import com.wellalix.app.data.model.StickerPackDto

class EmojiGifPanelItemContentType(
    private val items: List<StickerPackDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
