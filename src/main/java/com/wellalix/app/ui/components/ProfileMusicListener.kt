/*
 * Player listener that copies the playing flag into Compose state and, once the player is ready,
 * records the track length in seconds.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class ProfileMusicListener(
    private val playing: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val durationSec: MutableFloatState,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing.value = isPlaying
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            val du = player.duration
            // Duration is in milliseconds; unset (negative) or zero values are skipped, and a 400
            // ms track gives 0.4, raised to 1 second.
            if (du > 0) durationSec.floatValue = (du / 1000f).coerceAtLeast(1f)
        }
    }
}
