/*
 * Effect result that detaches the listener, clears the shared active player slot if it holds this
 * player, and releases the player.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

private class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: ProfileMusicListener,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        // Reference check, so a slot held by another player is left alone.
        if (ProfileMusicPlayback.activePlayer === player) {
            ProfileMusicPlayback.activePlayer = null
        }
        // Release failures are swallowed so disposal still finishes.
        runCatching { player.release() }
    }
}
