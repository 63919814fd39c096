/*
 * Cleans up a music card's player effect by detaching its listener and then pausing playback.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

private class MusicCardPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: MusicCardPlayerListener,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // A failing pause is swallowed, so disposal still completes.
        runCatching { player.pause() }
    }
}
