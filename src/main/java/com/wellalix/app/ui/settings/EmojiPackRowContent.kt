/*
 * Adds one clickable chip per emoji pack to a lazy list, highlights the chip whose id matches
 * activeEmojiPack, and writes the tapped pack's id into the shared selection state. An instance is
 * itself the LazyListScope content lambda, so a caller can pass it wherever a lazy row or column
 * expects its item builder.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.ui.components.resolveMediaUrl
import com.wellalix.app.ui.theme.brandAccent

/**
 * When activeEmojiPack is null, no chip is highlighted.
 */
internal class EmojiPackRowContent(
    private val emojiPacks: List<StickerPackDto>,
    private val activeEmojiPack: StickerPackDto?,
    private val selectedEmojiPackId: MutableState<String>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Pack ids serve as item keys, so each id must be unique in emojiPacks; Compose lazy lists
        // reject duplicate keys.
        scope.items(emojiPacks, key = { it.id }) { pack ->
                            val active = pack.id == activeEmojiPack?.id
                            // Only the color and the title weight depend on active; the size,
                            // shape and click handling are the same for every chip.
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = if (active) brandAccent.copy(alpha = 0.28f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                                modifier = Modifier
                                    .height(40.dp)
                                    .clickable {
                                        // Only the selection id changes here; the highlight moves
                                        // only when the caller passes in a different
                                        // activeEmojiPack.
                                        selectedEmojiPackId.value = pack.id
                                    },
                            ) {
                                Row(
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Pack icon, falling back to the first sticker
                                    val iconUrl = pack.iconUrl ?: pack.stickers.firstOrNull()
                                    // A null or blank URL skips both the image and its spacer, so
                                    // the title starts right at the padding.
                                    if (!iconUrl.isNullOrBlank()) {
                                        AsyncImage(
                                            model = resolveMediaUrl(iconUrl),
                                            contentDescription = null,
                                            modifier = Modifier.size(22.dp),
                                            contentScale = ContentScale.Fit,
                                        )
                                        // The gap is inside the branch so chips without an icon
                                        // have no leading space.
                                        Spacer(Modifier.width(6.dp))
                                    }
                                    // A blank title falls back to the id, so a pack titled "" with
                                    // id "cats" shows "cats".
                                    Text(
                                        pack.title.ifBlank { pack.id },
                                        fontSize = 12.sp,
                                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                                        maxLines = 1,
                                    )
                                }
                            }
                        }
    }
}
