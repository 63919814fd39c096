/*
 * A callable that binds one fixed player to whichever PlayerView it receives.
 */
package com.wellalix.app.ui.components

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

private class PlayerViewUpdater(private val player: ExoPlayer) : (PlayerView) -> Unit {
    override fun invoke(view: PlayerView) {
        view.player = player
    }
}
