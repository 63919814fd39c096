/*
 * Starts the MediaPlayer fallback directly from the caller's playback state, passing url as given
 * without first writing it into playUrl.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the other fallback helpers, url may be null and is forwarded unchanged, and currentWasExo
 * is fixed to true. playUrl is only passed through, and this function never writes it.
 */
private suspend fun fallbackOnPlayerError(
    player: MutableState<ExoPlayer?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    useMediaPlayer: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    pendingAutoPlay: MutableState<Boolean>,
    playUrl: MutableState<String?>,
    url: String?,
    context: Context,
    messageId: Long,
    mediaUrl: String,
    durationMs: MutableFloatState,
    playing: MutableState<Boolean>,
    scope: CoroutineScope,
    positionMs: MutableFloatState
) {
    // The last parameter keeps its default value.
    startMediaPlayerFallback(
        player, mediaPlayer, useMediaPlayer, loading, error, ready, prepared, pendingAutoPlay, playUrl, url, context,
        messageId, mediaUrl, durationMs, playing, scope, positionMs, currentWasExo = true
    )
}
