package com.wellalix.app.ui.components

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.ExoPlayerCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Decides whether playback starts, waits, or is prepared again, and launches the coroutine that
// resolves the URL and sets up the player.
private fun preparePlayer(
    scope: CoroutineScope,
    useMediaPlayer: MutableState<Boolean>,
    mediaPlayer: MutableState<MediaPlayer?>,
    prepared: MutableState<Boolean>,
    error: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    messageId: Long,
    positionMs: MutableFloatState,
    durationMs: MutableFloatState,
    playing: MutableState<Boolean>,
    context: Context,
    mediaUrl: String,
    url: String,
    resolvedUrl: MutableState<String>,
    currentPlayer: MutableState<ExoPlayer?>,
    loading: MutableState<Boolean>,
    pendingAutoPlay: MutableState<Boolean>,
    knownDurationMs: Long,
    rateRetried: MutableState<Boolean>,
    speed: MutableFloatState,
    autoRetried: MutableState<Boolean>,
    autoPlay: Boolean,
) {
    // The MediaPlayer fallback is already prepared and ready, so it is reused instead of preparing
    // again.
    if (
        useMediaPlayer.value &&
        mediaPlayer.value != null &&
        prepared.value &&
        !error.value &&
        ready.value
    ) {
        if (autoPlay) {
            startPlayback(
                messageId,
                useMediaPlayer,
                mediaPlayer,
                positionMs,
                durationMs,
                playing,
                error,
                context,
                mediaUrl,
                url,
                scope,
                resolvedUrl,
                currentPlayer,
                loading,
                ready,
                prepared,
                pendingAutoPlay,
                knownDurationMs,
            )
        }
        return
    }
    // Preparation of the ExoPlayer is already running, so an autoplay request is only recorded in
    // pendingAutoPlay rather than launching a second preparation.
    if (loading.value && prepared.value && !useMediaPlayer.value) {
        if (autoPlay) pendingAutoPlay.value = true
        return
    }
    if (prepared.value && !error.value && ready.value && !useMediaPlayer.value) {
        if (autoPlay) {
            startPlayback(
                messageId,
                useMediaPlayer,
                mediaPlayer,
                positionMs,
                durationMs,
                playing,
                error,
                context,
                mediaUrl,
                url,
                scope,
                resolvedUrl,
                currentPlayer,
                loading,
                ready,
                prepared,
                pendingAutoPlay,
                knownDurationMs,
            )
        }
        return
    }
    // From here on a fresh preparation starts: errors are cleared and ready stays false until the
    // player reports it.
    if (autoPlay) pendingAutoPlay.value = true
    error.value = false
    ready.value = false
    loading.value = true
    scope.launch {
        if (!resolvedUrl.value.startsWith("file:") &&
            !resolvedUrl.value.startsWith("content://")
        ) {
            val local = withContext(Dispatchers.IO) {
                VoiceDownloadManager.resolveLocalUrl(context, messageId, mediaUrl)
            }
            // A different local copy invalidates the earlier preparation, so prepared and ready
            // are reset to force a new one.
            if (!local.isNullOrBlank() && local != resolvedUrl.value) {
                resolvedUrl.value = local
                prepared.value = false
                ready.value = false
            }
        }
        // Computed before runCatching so the failure branch can tell whether a MediaPlayer
        // fallback is allowed, using the URL after any switch to a local copy.
        val useMr = voiceLooksWebm(mediaUrl, resolvedUrl)
        runCatching {
            val exoPlayer = ensurePlayer(
                context,
                currentPlayer,
                resolvedUrl,
                messageId,
                ready,
                loading,
                durationMs,
                prepared,
                error,
                pendingAutoPlay,
                playing,
                positionMs,
                mediaUrl,
                url,
                scope,
                rateRetried,
                speed,
                autoRetried,
                mediaPlayer,
                useMediaPlayer,
            )
            exoPlayer.volume = 1f
            val targetUrl = resolvedUrl.value
            val currentUri = exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
            // The media item is replaced and prepared only when the target differs from what the
            // player holds; a blank target never replaces it.
            if (targetUrl.isNotBlank() && currentUri != targetUrl) {
                exoPlayer.setMediaItem(ExoPlayerCache.mediaItemForVoice(targetUrl))
                exoPlayer.prepare()
            } else if (exoPlayer.playbackState == Player.STATE_IDLE) {
                exoPlayer.prepare()
            } else if (autoPlay && ready.value) {
                pendingAutoPlay.value = false
                startPlayback(
                    messageId,
                    useMediaPlayer,
                    mediaPlayer,
                    positionMs,
                    durationMs,
                    playing,
                    error,
                    context,
                    mediaUrl,
                    url,
                    scope,
                    resolvedUrl,
                    currentPlayer,
                    loading,
                    ready,
                    prepared,
                    pendingAutoPlay,
                    knownDurationMs,
                )
            }
        }.onFailure {
            // WebM voice messages get no MediaPlayer fallback; the failure is shown as an error.
            if (useMr) {
                error.value = true
                loading.value = false
                pendingAutoPlay.value = false
            } else {
                // An autoplay request recorded by an earlier call is kept, so the fallback still
                // plays even when this call did not ask for autoplay.
                val pendingPlay = autoPlay || pendingAutoPlay.value
                startMediaPlayerFallback(
                    currentPlayer,
                    mediaPlayer,
                    useMediaPlayer,
                    loading,
                    error,
                    ready,
                    prepared,
                    pendingAutoPlay,
                    resolvedUrl,
                    url,
                    context,
                    messageId,
                    mediaUrl,
                    durationMs,
                    playing,
                    scope,
                    positionMs,
                    pendingPlay,
                )
            }
        }
    }
}
