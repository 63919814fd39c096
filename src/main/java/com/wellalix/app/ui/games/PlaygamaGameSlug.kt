/*
 * Key selector that returns each game's slug unchanged, typed as Any?.
 */
package com.wellalix.app.ui.games

internal object PlaygamaGameSlug : (PlaygamaGame) -> Any? {
    override fun invoke(game: PlaygamaGame): Any? {
        return game.slug
    }
}
