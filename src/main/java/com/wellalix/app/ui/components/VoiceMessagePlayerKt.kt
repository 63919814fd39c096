/*
 * Helpers for playing one voice message: clamping the ExoPlayer speed, keeping a known duration,
 * spotting WebM/Ogg/Opus URLs, resolving a local file for playback and starting playback. All
 * playback state lives in Compose state holders that the caller owns and passes in, so these
 * functions only read and update them. startPlayback drives whichever engine useMediaPlayer
 * selects, and it does nothing when that engine's instance is null. If starting fails, it hands
 * off to startMediaPlayerFallback on the given scope, except for ExoPlayer failures on WebM-like
 * URLs, which only set hasError.
 */
package com.wellalix.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.media.MediaPlayer
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * This is the upper clamp for applyVoiceSpeed; the lower bound of 0.75 is written inline there.
 */
private const val VOICE_MAX_PLAYBACK_SPEED: Float = 2.5f

/**
 * Clamps the speed to 0.75–2.5, so 3.0 becomes 2.5 and 0.5 becomes 0.75, and pitch stays at 1.
 * Exactly 1 uses DEFAULT. runCatching swallows any exception, so on failure the previous
 * parameters stay in place.
 */
internal fun ExoPlayer.applyVoiceSpeed(speed: Float) {
    runCatching {
        val safe = speed.coerceIn(0.75f, VOICE_MAX_PLAYBACK_SPEED).toFloat()
        playbackParameters = if (safe == 1f) {
            PlaybackParameters.DEFAULT
        } else {
            PlaybackParameters(safe, 1f)
        }
    }
}

internal fun applyDuration(durationMs: MutableFloatState, value: Long) {
    // Zero or negative values, which mean the duration is unknown, are ignored so they never
    // overwrite a known duration.
    if (value > 0L) durationMs.floatValue = value.toFloat()
}

internal fun voiceLooksWebm(
    serverUrl: String,
    url: MutableState<String>,
    urlFallback: String = url.value,
): Boolean {
    // Query strings are dropped and case is ignored, so "a.OGG?t=1" matches ".ogg". Any path
    // containing "webm" also counts, not just one ending with it.
    val vLower = urlFallback.substringBefore('?').lowercase()
    val sLower = serverUrl.substringBefore('?').lowercase()
    return vLower.endsWith(".webm") ||
        vLower.endsWith(".ogg") ||
        vLower.endsWith(".opus") ||
        sLower.endsWith(".webm") ||
        sLower.endsWith(".ogg") ||
        sLower.endsWith(".opus") ||
        vLower.contains("webm") ||
        sLower.contains("webm")
}

// Resolves a local (file/content) URL for playback, downloading the media into the cache when needed.
internal suspend fun ensureLocalPlayUrl(
    url: MutableState<String>,
    serverUrl: String,
    context: Context,
    messageId: Long,
    mediaUrl: String,
): String {
    // A blank state value falls back to serverUrl.
    val current = url.value.ifBlank { serverUrl }
    // Local URLs are returned as they are, with no download.
    if (current.startsWith("file:") || current.startsWith("content://")) {
        return current
    }
    // The download runs off the caller's dispatcher. A null or blank result leaves the state
    // untouched, and the remote URL is returned.
    val local = withContext(Dispatchers.IO) {
        LocalMediaCache.ensureDownloaded(context, messageId, mediaUrl)
    }
    if (!local.isNullOrBlank()) {
        // Storing the local URL lets later calls return early at the file/content check.
        url.value = local
        return local
    }
    return current
}

internal fun startPlayback(
    messageId: Long,
    useMediaPlayer: MutableState<Boolean>,
    mediaPlayer: MutableState<MediaPlayer?>,
    voicePos: MutableFloatState,
    voiceDur: MutableFloatState,
    playing: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    context: Context,
    playbackUrl: String,
    downloadUrl: String,
    scope: CoroutineScope,
    playUrl: MutableState<String>,
    player: MutableState<ExoPlayer?>,
    voiceLoading: MutableState<Boolean>,
    voiceReady: MutableState<Boolean>,
    voicePrepared: MutableState<Boolean>,
    pendingAutoPlay: MutableState<Boolean>,
    durationMs: Long,
) {
    if (useMediaPlayer.value) {
        val mp = mediaPlayer.value ?: return
        VoicePlayback.request(messageId)
        runCatching {
            // Restart from the beginning when barely started or already at the end.
            if (voicePos.floatValue <= 80f ||
                (voiceDur.floatValue > 0f && voicePos.floatValue >= voiceDur.floatValue - 250f)
            ) {
                mp.seekTo(0)
                voicePos.floatValue = 0f
            } else {
                mp.seekTo(voicePos.floatValue.toInt().coerceAtLeast(0))
            }
            mp.start()
            playing.value = true
            hasError.value = false
        }.onFailure {
            playing.value = false
            LocalMediaCache.invalidate(context, messageId, playbackUrl)
            playUrl.value = downloadUrl
            scope.launch {
                startMediaPlayerFallback(
                    player, mediaPlayer, useMediaPlayer,
                    voiceLoading, hasError, voiceReady, voicePrepared, pendingAutoPlay,
                    playUrl, downloadUrl, context, messageId,
                    playbackUrl, voiceDur, playing, scope, voicePos, true, false,
                )
            }
        }
        return
    }
    val p = player.value ?: return
    VoicePlayback.request(messageId)

    runCatching {
        p.applyVoiceSpeed(VoicePlayback.rate)
        // Only an idle player is prepared, so a player that is buffering or ready is not prepared
        // again.
        if (p.playbackState == Player.STATE_IDLE) {
            p.prepare()
        }
        // Prefer the player's own duration, then the known durations.
        val realDuration = when {
            p.duration > 0L -> p.duration
            voiceDur.floatValue > 0f -> voiceDur.floatValue.toLong()
            durationMs > 0L -> durationMs
            else -> 0L
        }
        var seekTo = voicePos.floatValue.toLong().coerceAtLeast(0L)
        // The clamp keeps the seek target within the known duration when one exists.
        if (realDuration > 0) seekTo = seekTo.coerceAtMost(realDuration)
        val atEndReal = realDuration > 0 && p.currentPosition >= realDuration - 250L
        val atEndStale = realDuration > 0 && seekTo >= realDuration - 250L
        val exoEnded = p.playbackState == Player.STATE_ENDED
        // Restart when the player has ended, its position is within 250 ms of the end, or the
        // saved position is within 250 ms of the end; with 10000 ms duration a
        // saved 9800 ms counts as near the end.
        if (exoEnded || atEndReal || atEndStale) {
            p.seekTo(0L)
            voicePos.floatValue = 0f
        } else {
            // Differences of 120 ms or less skip the seek. For example, current 5000 and saved
            // 5080 leaves the player where it is.
            if (abs(p.currentPosition - seekTo) > 120L) {
                p.seekTo(seekTo)
            }
        }
        p.volume = 1.0f
        p.playWhenReady = true
        p.play()
        playing.value = true
    }.onFailure {
        playing.value = false
        // WebM voice is not handed to MediaPlayer; the error is shown instead.
        if (voiceLooksWebm(playbackUrl, playUrl)) {
            hasError.value = true
        } else {
            // Unlike the MediaPlayer branch, this path keeps the cached file and playUrl, and it
            // omits the final false argument.
            scope.launch {
                startMediaPlayerFallback(
                    player, mediaPlayer, useMediaPlayer,
                    voiceLoading, hasError, voiceReady, voicePrepared, pendingAutoPlay,
                    playUrl, downloadUrl, context, messageId,
                    playbackUrl, voiceDur, playing, scope, voicePos, true,
                )
            }
        }
    }
}
