/*
 * Mirrors ExoPlayer playback state into two Compose flags: buffering sets the buffering flag, and
 * ready sets the ready flag and clears buffering.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayerStateListener internal constructor(
    private val readyState: MutableState<Boolean>,
    private val bufferingState: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle and ended states change neither flag, and nothing here ever sets ready back to
        // false.
        when (playbackState) {
            Player.STATE_BUFFERING -> bufferingState.value = true
            Player.STATE_READY -> {
                readyState.value = true
                bufferingState.value = false
            }
        }
    }
}
