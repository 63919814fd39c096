/*
 * Builds the item content for a lazy gift grid, with one card per gift in the filtered list. Each
 * card takes its colours from the gift's accent string. Its border depends on whether the card is
 * selected and whether the gift counts as collectible. Tapping a card writes the gift key into the
 * shared selected state, which every card reads to decide its own highlight. Below the icon and
 * title, a card shows either the edition stock or a star price.
 */
package com.wellalix.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wellalix.app.data.model.GiftCatalogItemDto

/**
 * The returned extension is meant to be invoked inside a LazyGrid content block. Gift keys serve
 * as item keys, so they must be unique within the filtered list.
 */
internal fun giftSendSheetGrid(
    filtered: List<GiftCatalogItemDto>,
    selected: MutableState<String>
): LazyGridScope.() -> Unit = {
        items(
            items = filtered,
            key = { it.key }
        ) { g ->
            val accent = runCatching { Color(android.graphics.Color.parseColor(g.accent)) }
                .getOrElse { Color(0xFFA855F7) }
            // The selected card gets the thickest border (2dp), even when it is also collectible.
            val isSelectedGift = selected.value == g.key
            // Коллекционные и платные подарки всегда в радужной рамке; остальные —
            // ровная тонкая рамка в цвет карточки (без радуги, чтобы не шуметь на бесплатных).
            val isCollectible = !(g.free && g.starsCost <= 0 && g.editionMax <= 0)
            // A gift is non-collectible only when it is free, costs no stars and has no edition.
            // For example, free=true, starsCost=0, editionMax=0 gives a plain 1dp border, while
            // the same gift with editionMax=100 gets the gradient border and the ribbon.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.verticalGradient(listOf(accent.copy(0.35f), Color.White.copy(0.06f))))
                    .border(
                        if (isSelectedGift) 2.dp else if (isCollectible) 1.5.dp else 1.dp,
                        Brush.linearGradient(
                            if (isCollectible) listOf(Color(0xFFFDE68A), Color(0xFFF59E0B), accent.copy(0.5f))
                            else listOf(Color.White.copy(0.45f), accent.copy(0.5f))
                        ),
                        RoundedCornerShape(20.dp)
                    )
                    .clickable(onClick = remember(g) { { selected.value = g.key } })
                    .padding(horizontal = 8.dp, vertical = 12.dp)
                    .fillMaxWidth()
            ) {
                // The ribbon is the Box's first child, so the column below is drawn over it.
                if (isCollectible) {
                    GiftCollectibleRibbon(compact = true, modifier = Modifier.align(Alignment.TopEnd))
                }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Without an animUrl, the asset path is built from the key. For example, key
                    // "rose" becomes "/app/assets/gifts/rose.png?v=9".
                    GiftAnimIcon(g.animUrl ?: ("/app/assets/gifts/" + g.key + ".png?v=9"), g.emoji, 64.dp)
                    Box(Modifier.height(6.dp))
                    Text(g.title, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    // The edition branch takes priority, so a limited paid gift shows its stock
                    // instead of its price.
                    if (g.editionMax > 0) {
                        Box(Modifier.height(4.dp))
                        // Коллекционный: показываем, сколько осталось.
                        val txt = if (g.remaining <= 0) "распродано" else "осталось ${g.remaining} из ${g.editionMax}"
                        // A value of zero or less counts as sold out. Otherwise, remaining 3 with
                        // editionMax 10 reads "осталось 3 из 10".
                        Text(txt, color = if (g.remaining <= 0) Color(0xFFF87171) else Color(0xFFFBBF24),
                            fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    } else if (!g.free || g.starsCost > 0) {
                        // Помечаем только платные подарки; бесплатные не размечаем.
                        Box(Modifier.height(4.dp))
                        // A non-free gift with starsCost 0 shows a bare star, while starsCost 50
                        // shows "50 ★".
                        Text(if (g.starsCost > 0) "${g.starsCost} ★" else "★",
                            color = Color(0xFFFBBF24), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
}
