/*
 * Mirrors ExoPlayer events into Compose state: the playing flag, readiness, and the track duration
 * in seconds.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class MusicCardPlayerListener(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val isReady: MutableState<Boolean>,
    private val durationSec: MutableFloatState,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Every state other than STATE_READY, such as buffering or ended, sets readiness to false.
        isReady.value = state == Player.STATE_READY
        if (state == Player.STATE_READY) {
            val d = player.duration
            // Non-positive durations leave the value unchanged; 500 ms becomes 1 s through the
            // floor, and 185000 ms becomes 185 s.
            if (d > 0L) durationSec.floatValue = (d / 1000f).coerceAtLeast(1f)
        }
    }
}
