/*
 * Resets both shared playing slots to empty strings, which leaves no game selected.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState

internal class ClearPlayingSelection : () -> Unit {
    private lateinit var playingTitle: MutableState<String>
    private lateinit var playingUrl: MutableState<String>

    constructor(
        playingUrl: MutableState<String>,
        playingTitle: MutableState<String>,
    ) {
        this.playingUrl = playingUrl
        this.playingTitle = playingTitle
    }
    /**
     * SyncPlaygamaWebView skips blank URLs, so clearing leaves the WebView on its last page and
     * does not reload it.
     */
    override fun invoke() {
        playingUrl.value = ""
        playingTitle.value = ""
    }
}
