package com.wellalix.app.ui.games

import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableState

/**
 * Grid items lambda as a class. Captures `filtered` and the two
 * mutable-selection slots and renders one [PlaygamaGameCard] per game.
 */
internal class PlaygamaGridContent(
    private val filtered: List<PlaygamaGame>,
    private val playingTitle: MutableState<String>,
    private val playingUrl: MutableState<String>,
) : (androidx.compose.foundation.lazy.grid.LazyGridScope) -> kotlin.Unit {
    override fun invoke(grid: androidx.compose.foundation.lazy.grid.LazyGridScope) {
        // Slugs are the item keys, so they must be unique within filtered, since the lazy grid
        // rejects duplicate keys. A null content type puts all cards under one type.
        grid.items(filtered, { it.slug }, null) { it ->
            PlaygamaGameCard(
                game = it,
                onClick = {
                    playingTitle.value = it.title
                    playingUrl.value = it.gameUrl
                },
            )
        }
    }
}
