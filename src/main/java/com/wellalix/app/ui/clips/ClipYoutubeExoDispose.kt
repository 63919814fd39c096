/*
 * Tears down the player when its effect leaves composition. It detaches the listener first so no
 * further events reach the UI flags, then stops playback and releases the player.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ClipYoutubeExoDispose(
    private val exoPlayer: ExoPlayer,
    private val listener: ClipYoutubeExoListener,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.playWhenReady = false
        exoPlayer.stop()
        exoPlayer.release()
    }
}
