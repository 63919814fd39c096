/*
 * Releases the given ExoPlayer when the Compose disposable effect that returned this result is
 * disposed.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseResult(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}
