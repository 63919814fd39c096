package com.wellalix.app.ui.components

import com.wellalix.app.data.model.StickerPackDto

/**
 * Maps a list index to the caller's key for the pack at that index; index must be within items.
 */
class EmojiGifPanelItemKey(
    private val key: (Int, StickerPackDto) -> Any,
    private val items: List<StickerPackDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
