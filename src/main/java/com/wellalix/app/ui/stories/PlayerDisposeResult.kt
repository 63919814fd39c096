/*
 * Releases the preview player on disposal, detaching the preview listener first so it stops
 * updating state.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposeResult(
    private val player: ExoPlayer,
    private val listener: PreviewPlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
