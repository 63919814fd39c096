/*
 * Supplies the branded emoji section of a lazy grid as a function object. Invoking it with a
 * LazyGridScope adds one square, clickable cell for each URL in brandedList, and each cell shows
 * that image through CachedPackImage. Tapping a cell passes its URL back to onBrandedEmojiSelect.
 */
package com.wellalix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.StickerPackDto

/** Fills the grid with the branded emoji images of the given pack. */
internal class BrandedEmojiGridContent(
    private val brandedList: List<String>,
    private val onBrandedEmojiSelect: (String) -> Unit,
    private val emojiPack: StickerPackDto,
    ) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // No key is given, so items are identified by position, and an empty list adds no cells.
        scope.items(brandedList) { url ->
            Box(
                modifier = Modifier
                    .aspectRatio(1f)
                    .clickable { onBrandedEmojiSelect(url) }
                    ,
                contentAlignment = Alignment.Center
            ) {
                // If the pack title is blank, the image description falls back to "Qubi", and the
                // pack id goes along with each URL.
                CachedPackImage(
                    url = url,
                    contentDescription = emojiPack.title.ifBlank { "Qubi" },
                    modifier = Modifier.fillMaxSize().padding(4.dp),
                    contentScale = ContentScale.Fit,
                    packId = emojiPack.id,
                )
            }
        }
    }
}
