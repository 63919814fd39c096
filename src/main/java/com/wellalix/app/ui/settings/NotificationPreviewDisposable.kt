/*
 * Cleanup for a DisposableEffect: when the effect leaves composition, it releases any preview
 * player and empties the shared holder.
 */
package com.wellalix.app.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class NotificationPreviewDisposable(
    private val scope: DisposableEffectScope,
    private val previewPlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows release errors, so the holder is still cleared on the next line.
        runCatching { previewPlayer.value?.release() }
        previewPlayer.value = null
    }
}
