/*
 * Serves as a DisposableEffect result whose dispose removes the held listener from the preview
 * ExoPlayer when the effect leaves composition or restarts.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PreviewListenerDisposable(
    private val previewPlayer: ExoPlayer,
    private val listener: Player.Listener,
) : DisposableEffectResult {
    override fun dispose() {
        previewPlayer.removeListener(listener)
    }
}
