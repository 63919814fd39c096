package com.wellalix.app.ui.components

import com.wellalix.app.data.model.StickerPackDto

/**
 * Index-based key lookup for the list; index must be within items.
 */
private class EmojiGifPanelItemKey(val key: (Int, StickerPackDto) -> Any, val items: List<StickerPackDto>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
