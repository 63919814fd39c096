/*
 * Update step that reloads the WebView when the shared playing URL differs from the page shown.
 */
package com.wellalix.app.ui.games

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class SyncPlaygamaWebView : (WebView) -> kotlin.Unit {
    private lateinit var playingUrl: MutableState<String>

    constructor(playingUrl: MutableState<String>) {
        this.playingUrl = playingUrl
    }
    override fun invoke(wv: WebView) {
        // A blank URL means the selection was cleared, so the last page stays instead of loading
        // nothing.
        if (wv.url != playingUrl.value && playingUrl.value.isNotBlank()) {
            wv.loadUrl(playingUrl.value)
        }
    }
}
