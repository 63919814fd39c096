/*
 * Tears down a story's player when its effect leaves composition. It detaches the listener first
 * and then releases the player, which cannot be reused after release.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class StoryVideoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
