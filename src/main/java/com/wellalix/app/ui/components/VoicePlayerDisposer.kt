/*
 * Cleans up when the DisposableEffect ends. It calls VoicePlayback.clearIf with this message id,
 * stops and releases the ExoPlayer and then the MediaPlayer, and asks LocalMediaCache to warm the
 * cache after playback of a remote source.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache

class VoicePlayerDisposer(
    private val messageId: Long,
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val mediaUrl: String,
    private val playerState: MutableState<ExoPlayer?>,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val playUrlState: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        com.wellalix.app.ui.components.VoicePlayback.clearIf(messageId)
        val exoPlayer = playerState.value
        // Each state is set to null before its player is released, so readers of the state never
        // get a player that is being torn down.
        playerState.value = null
        exoPlayer?.let { player ->
            runCatching {
                player.playWhenReady = false
                player.stop()
                player.release()
            }
        }
        val mediaPlayer = mediaPlayerState.value
        mediaPlayerState.value = null
        mediaPlayer?.let { mediaPlayer ->
            runCatching {
                mediaPlayer.stop()
                mediaPlayer.release()
            }
        }
        val url = playUrlState.value
        // Only remote sources are worth caching after playback.
        if (!url.startsWith("file:") && !url.startsWith("content://")) {
            LocalMediaCache.warmAfterPlayback(context, messageId, mediaUrl)
        }
    }
}
