/*
 * Toggles the given player between paused and playing; a null player makes the click do nothing.
 */
package com.wellalix.app.ui.components

import androidx.media3.exoplayer.ExoPlayer

internal class PlayPauseClick(
    private val player: ExoPlayer?,
) : () -> Unit {
    override fun invoke() {
        if (player == null) return
        if (player.isPlaying) {
            player.pause()
        } else {
            // stopOther is given this player before playback starts.
            ProfileMusicPlayback.stopOther(player)
            player.play()
        }
    }
}
