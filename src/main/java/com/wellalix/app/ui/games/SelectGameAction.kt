/*
 * Click action bound to one game. It copies the game's title and gameUrl into the shared playing
 * slots, and SyncPlaygamaWebView then loads that URL if it differs from the current page.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState

internal class SelectGameAction : () -> Unit {
    private lateinit var game: PlaygamaGame
    private lateinit var playingTitle: MutableState<String>
    private lateinit var playingUrl: MutableState<String>

    constructor(
        game: PlaygamaGame,
        playingTitle: MutableState<String>,
        playingUrl: MutableState<String>,
    ) {
        this.game = game
        this.playingTitle = playingTitle
        this.playingUrl = playingUrl
    }
    override fun invoke() {
        playingTitle.value = game.title
        playingUrl.value = game.gameUrl
    }
}
