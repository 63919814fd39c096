/*
 * Fills a lazy horizontal list with one tile per entry of shown, passing the same profile fields
 * to invokePackTile as the grid variant but with false as the last argument.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import com.wellalix.app.ui.theme.ProfileStyle

/** Lays out the shown packs as a horizontal row of tiles, keyed by pack id. */
internal class FrameCategoryRowContent(
    private val shown: List<ProfileStyle.StylePack>,
    private val avatarFrame: String?,
    private val namePlate: String?,
    private val ownedIds: Set<String>,
    private val onSelectPack: (ProfileStyle.StylePack) -> Unit,
    private val displayName: String,
    private val nameColor: String,
    private val paidSection: Boolean,
    private val avatarUrl: String,
) : (LazyListScope) -> Unit {
    override fun invoke(row: LazyListScope) {
        // Ids in shown must be unique, since duplicate lazy item keys are rejected; keying by id
        // also lets each tile keep its state when entries reorder.
        row.items(shown.size, key = { shown[it].id }) { index ->
            val pack = shown[index]
            invokePackTile(
                avatarFrame,
                namePlate,
                ownedIds,
                onSelectPack,
                displayName,
                nameColor,
                paidSection,
                avatarUrl,
                pack,
                false
            )
        }
    }
}
