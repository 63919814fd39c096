/*
 * Releases a message's ExoPlayer when its DisposableEffect ends: the holder is emptied, then the
 * player is stopped and released.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class MusicMessagePlayerDisposable(
    private val messageId: Long,
    private val playerHolder: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        val player = playerHolder.value
        // The holder is cleared before release, so readers never get a released player.
        playerHolder.value = null
        if (player != null) {
            runCatching { player.stop() }
            runCatching { player.release() }
        }
        // This runs even when the holder was already empty.
        VoicePlayback.clearIf(messageId)
    }
}
