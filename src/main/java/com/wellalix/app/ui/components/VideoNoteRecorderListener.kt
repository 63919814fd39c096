/*
 * Mirrors an ExoPlayer preview's playing state into Compose state so the UI follows play and
 * pause. When playback ends, it also clears the playing flag, resets progress to zero and rewinds
 * the player.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class VideoNoteRecorderListener(
    private val previewPlaying: MutableState<Boolean>,
    private val previewPlayer: ExoPlayer,
    private val previewProgress: MutableFloatState,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        previewPlaying.value = isPlaying
    }
    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            previewPlaying.value = false
            previewProgress.floatValue = 0f
            // Rewinding makes the next play restart from the beginning instead of staying at the
            // end.
            previewPlayer.seekTo(0)
        }
    }
}
