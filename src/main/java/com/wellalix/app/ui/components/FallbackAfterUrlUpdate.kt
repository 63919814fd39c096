/*
 * Stores a URL in playUrl and starts the MediaPlayer fallback with the caller's playback state,
 * making the same two calls in the same order as fallbackAfterRetry.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

private suspend fun fallbackAfterUrlUpdate(
    url: String,
    playUrl: MutableState<String?>,
    player: MutableState<ExoPlayer?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    useMediaPlayer: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    pendingAutoPlay: MutableState<Boolean>,
    context: Context,
    messageId: Long,
    mediaUrl: String,
    durationMs: MutableFloatState,
    playing: MutableState<Boolean>,
    scope: CoroutineScope,
    positionMs: MutableFloatState
) {
    // Setting playUrl comes first, so the state already holds url when startMediaPlayerFallback
    // receives both.
    setPlayUrl(playUrl, url)
    // currentWasExo and resumeOnly are fixed to true and false, so only the passed state and URLs
    // differ between calls.
    startMediaPlayerFallback(
        player, mediaPlayer, useMediaPlayer, loading, error, ready, prepared, pendingAutoPlay, playUrl, url, context,
        messageId, mediaUrl, durationMs, playing, scope, positionMs, currentWasExo = true, resumeOnly = false
    )
}
