/*
 * Fills a lazy grid with one square, clickable cell per sticker string, and is passed in as the
 * grid's content lambda. Each cell either loads the string as an image through CachedPackImage,
 * using the active pack's id, or draws it as large centered text. A tap hands the sticker string
 * to one of two callbacks, chosen by the story flag.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.StickerPackDto

/**
 * The story flag picks the tap target: true sends the sticker to onBrandedEmojiSelect, false to
 * onStickerSelect. activePack only supplies the id used for image loading.
 */
internal class EmojiGifPanelStickerGrid(
    private val stickers: List<String>,
    private val includeStickersForStory: Boolean,
    private val onBrandedEmojiSelect: (String) -> Unit,
    private val onStickerSelect: (String) -> Unit,
    private val activePack: StickerPackDto,
) : (LazyGridScope) -> Unit {
    override fun invoke(`$this$LazyVerticalGrid`: LazyGridScope) {
        // No key is given, so cells are identified by position: duplicate strings get separate
        // cells, and an empty list gives no cells.
        `$this$LazyVerticalGrid`.items(stickers) { sticker ->
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable { if (includeStickersForStory) onBrandedEmojiSelect(sticker) else onStickerSelect(sticker) },
                contentAlignment = Alignment.Center,
            ) {
                // URLs and local paths are images; anything else is rendered as emoji text
                if (sticker.startsWith("http") || sticker.startsWith("/")) {
                    CachedPackImage(
                        url = sticker,
                        contentDescription = "Стикер",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(6.dp),
                        contentScale = ContentScale.Fit,
                        packId = activePack.id,
                    )
                } else {
                    Text(sticker, fontSize = 42.sp, textAlign = TextAlign.Center)
                }
            }
        }
    }

}
