/*
 * Draws one lazy-list row of stat cards, chosen by the item index the list passes to invoke. The
 * cards in the row share its width equally, 10dp apart. Each card shows its value, its label and
 * an optional tip. A card is tappable only when it has a click handler.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Один ряд = список карточек-статистик. Лениво отрисовывает по ряду через Row
 * с weight-колонками.
 *
 * Каждая карточка = тонированный контейнер (радиус 16dp, surfaceVariant @ 40%), значение
 * (headlineSmall) сверху, бирка снизу. Тап — если [ModStatCard.onClick] задан.
 */
internal class ModStatRows(private val items: List<List<ModStatCard>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws; an empty inner list draws an
        // empty Row.
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every card gets weight 1f, so two cards each take half of the width left after the
            // 10dp gap.
            for (card in row) {
                // Clip comes before background so the tint follows the 16dp rounded corners;
                // clickable is added after clip, so the ripple is clipped too.
                val base = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))
                // Cards without onClick get no click handling and no ripple.
                val withClick = if (card.onClick != null) {
                    base.clickable {
                        card.onClick.invoke()
                    }
                } else {
                    base
                }
                // Padding is chained after clickable, so the whole tinted area, padding included,
                // reacts to taps.
                Column(
                    modifier = withClick.then(Modifier.padding(14.dp)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The value is cut to one line with an ellipsis, while the label and tip may
                    // wrap to two lines.
                    Text(
                        card.value,
                        style = MaterialTheme.typography.headlineSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        card.key,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 2,
                    )
                    // A blank tip adds no line, so cards in one row can differ in height; Top
                    // alignment keeps them level at the top.
                    if (card.tip.isNotBlank()) {
                        Text(
                            card.tip,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2,
                        )
                    }
                }
            }
            // Одиночная карточка занимает половину ряда, вторую половину — пустой Spacer.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
