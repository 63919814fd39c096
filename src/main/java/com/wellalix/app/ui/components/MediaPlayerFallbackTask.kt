/*
 * Bundles the player, loading, error, URL and playback states into a suspendable task that a
 * caller can launch with a coroutine scope to start the MediaPlayer fallback. invoke passes every
 * captured value to startMediaPlayerFallback in constructor order and adds a constant true as the
 * last argument.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

internal class MediaPlayerFallbackTask(
    private val playerState: MutableState<ExoPlayer?>,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val useMediaPlayer: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
    private val ready: MutableState<Boolean>,
    private val prepared: MutableState<Boolean>,
    private val pendingAutoPlay: MutableState<Boolean>,
    private val playUrl: MutableState<String>,
    private val url: String,
    private val context: Context,
    private val messageId: Long,
    private val mediaUrl: String,
    private val durationMs: MutableFloatState,
    private val playing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val positionMs: MutableFloatState
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutineScope argument supplied at launch is ignored; startMediaPlayerFallback receives
     * the scope captured at construction instead.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        startMediaPlayerFallback(
            playerState,
            mediaPlayerState,
            useMediaPlayer,
            loading,
            error,
            ready,
            prepared,
            pendingAutoPlay,
            playUrl,
            url,
            context,
            messageId,
            mediaUrl,
            durationMs,
            playing,
            scope,
            positionMs,
            true
        )
    }
}
