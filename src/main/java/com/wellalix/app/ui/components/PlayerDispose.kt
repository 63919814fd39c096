/*
 * Cleanup run when the player's disposable effect leaves composition. It calls
 * VideoNotePlayback.clearIf for this message, detaches the listener before releasing the player,
 * and drops the player from shared state.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache

internal class PlayerDispose(
    private val messageId: Long,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val context: Context,
    private val remoteForCache: String,
    private val exo: MutableState<ExoPlayer?>,
    private val localFile: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        VideoNotePlayback.clearIf(messageId)
        player.removeListener(listener)
        player.release()
        // Compared by identity so that a newer player already stored in exo is not cleared.
        if (exo.value === player) exo.value = null
        // Cache warming is skipped for a clip played from a local file and for message id 0.
        if (!localFile.value && messageId != 0L) {
            LocalMediaCache.warmAfterPlayback(context, messageId, remoteForCache)
        }
    }
}
