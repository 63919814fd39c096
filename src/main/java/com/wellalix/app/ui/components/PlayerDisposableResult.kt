/*
 * Tears down an ExoPlayer when its Compose effect is disposed: it removes the state listener,
 * releases the player, then asks LocalMediaCache to warm remote videos.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache

class PlayerDisposableResult(
    private val exoPlayer: ExoPlayer,
    private val listener: PlayerStateListener,
    private val playUrl: String,
    private val context: Context,
    private val messageId: Long,
    private val videoUrl: String,
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
        // Only remote sources are worth caching after playback
        if (!playUrl.startsWith("file:") && !playUrl.startsWith("content://")) {
            // The warm call takes messageId and videoUrl; playUrl only decides whether it runs.
            LocalMediaCache.warmAfterPlayback(context, messageId, videoUrl)
        }
    }
}
