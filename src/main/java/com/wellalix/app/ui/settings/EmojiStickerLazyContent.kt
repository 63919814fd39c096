/*
 * Fills a lazy list with one square tile per sticker URL and highlights the tile that matches the
 * current status emoji. Each tile holds a remembered EmojiPickedAction. It is built from the
 * tile's URL and the shared holders for the status URL, picker visibility, error text and saved
 * flag.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.theme.brandAccent

/**
 * Horizontal row of sticker tiles. Tapping a tile passes the selection to
 * EmojiPickedAction.
 */
internal class EmojiStickerLazyContent(
    private val emojiStickers: List<String>,
    private val statusEmojiUrl: MutableState<String?>,
    private val showEmojiPicker: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val saved: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyRow: LazyListScope) {
        // Items have no key, so per-tile remembered state follows list position. For example,
        // a.png?v=1 and a.png?v=2 both count as selected. A null status URL never matches, because
        // url is non-null.
        lazyRow.items(emojiStickers.size) { idx ->
            val url = emojiStickers[idx]
            // URLs are compared without their query string
            val nowSelected = statusEmojiUrl.value?.substringBefore('?') ==
                url.substringBefore('?')
            // The keys are the holder object and the URL, not the holder's current value. The same
            // action object therefore survives selection changes, and it receives holders rather
            // than values.
            val onClick = remember(statusEmojiUrl, url) {
                EmojiPickedAction(url, statusEmojiUrl, showEmojiPicker, error, saved)
            }
            // A selected tile uses the accent at 25% alpha; the others use surface variant at 50%.
            // Padding is applied after clickable, so the whole 48dp tile responds to taps.
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(12.dp))
                    .background(
                        if (nowSelected) brandAccent.copy(0.25f)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(0.5f),
                    )
                    .clickable(onClick = onClick)
                    .padding(6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The URL passes through resolveMediaUrl before loading. Fit keeps the whole
                // sticker visible inside the padded box.
                AsyncImage(
                    model = resolveMediaUrl(url),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
