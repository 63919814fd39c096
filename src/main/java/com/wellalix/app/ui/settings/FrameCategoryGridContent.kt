/*
 * Fills a lazy grid with one tile per pack by passing each pack and the shared profile fields to
 * invokePackTile. The class is the grid's content lambda; it differs from the row variant only in
 * its scope and in passing true as the final argument.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.lazy.grid.LazyGridScope
import com.wellalix.app.ui.theme.ProfileStyle

/** Lays out all packs of the section as a grid of tiles, keyed by pack id. */
internal class FrameCategoryGridContent(
    private val allPacks: List<ProfileStyle.StylePack>,
    private val avatarFrame: String?,
    private val namePlate: String?,
    private val ownedIds: Set<String>,
    private val onSelectPack: (ProfileStyle.StylePack) -> Unit,
    private val displayName: String,
    private val nameColor: String,
    private val paidSection: Boolean,
    private val avatarUrl: String,
) : (LazyGridScope) -> Unit {
    override fun invoke(grid: LazyGridScope) {
        // Ids in allPacks must be unique, because Compose lazy layouts reject duplicate item keys.
        grid.items(allPacks.size, key = { allPacks[it].id }) { index ->
            val pack = allPacks[index]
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
                true
            )
        }
    }
}
