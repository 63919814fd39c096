package com.wellalix.app.ui.components

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache
import java.net.URI
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlin.math.sin

private fun toggle(
    context: Context,
    messageId: Long,
    url: String,
    originalUrl: String,
    onRequestMedia: (() -> Unit)?,
    needsMedia: Boolean,
    errorState: MutableState<Boolean>,
    loadedState: MutableState<Boolean>,
    preparedState: MutableState<Boolean>,
    endedState: MutableState<Boolean>,
    exoPlayerState: MutableState<ExoPlayer?>,
    mediaPlayerState: MutableState<MediaPlayer?>,
    sourceState: MutableState<String>,
    scope: CoroutineScope,
    progressState: MutableFloatState,
    levelState: MutableFloatState,
    playingState: MutableState<Boolean>,
    preparingState: MutableState<Boolean>,
    playWhenPreparedState: MutableState<Boolean>,
    durationHintMs: Long,
    seekingState: MutableState<Boolean>,
    seekFractionState: MutableFloatState,
    retriedState: MutableState<Boolean>,
) {
    // После ошибки: освобождаем плееры, сбрасываем кэш и готовим заново.
    if (isErrorFlag(errorState)) {
        setErrorFlag(errorState, false)
        setLoadedFlag(loadedState, false)
        setPreparedFlag(preparedState, false)
        setEndedFlag(endedState, false)
        // A failing release must not stop the reset, so both releases are wrapped.
        runCatching { currentExoPlayer(exoPlayerState)?.release() }
        setExoPlayer(exoPlayerState, null)
        runCatching { currentMediaPlayer(mediaPlayerState)?.release() }
        setMediaPlayer(mediaPlayerState, null)
        // The cache entry is dropped before media is requested again, so the retry cannot reuse
        // the same cached file.
        LocalMediaCache.invalidate(context, messageId, url)
        setSource(sourceState, originalUrl)
        onRequestMedia?.invoke()
        preparePlayer(
            scope, endedState, mediaPlayerState, loadedState, errorState, preparedState, messageId,
            progressState, levelState, playingState, context, url, originalUrl, sourceState,
            exoPlayerState, preparingState, playWhenPreparedState, durationHintMs, seekingState,
            seekFractionState, retriedState, true,
        )
        return
    }
    if (needsMedia && !isLoadedFlag(loadedState)) {
        onRequestMedia?.invoke()
        preparePlayer(
            scope, endedState, mediaPlayerState, loadedState, errorState, preparedState, messageId,
            progressState, levelState, playingState, context, url, originalUrl, sourceState,
            exoPlayerState, preparingState, playWhenPreparedState, durationHintMs, seekingState,
            seekFractionState, retriedState, true,
        )
        return
    }
    if (!isPreparedFlag(preparedState)) {
        if (!isPreparingFlag(preparingState)) {
            preparePlayer(
                scope, endedState, mediaPlayerState, loadedState, errorState, preparedState, messageId,
                progressState, levelState, playingState, context, url, originalUrl, sourceState,
                exoPlayerState, preparingState, playWhenPreparedState, durationHintMs, seekingState,
                seekFractionState, retriedState, true,
            )
        } else {
            // Плеер ещё готовится — запустим воспроизведение по готовности.
            setPlayWhenPreparedFlag(playWhenPreparedState, true)
        }
        return
    }
    // Both players are paused because either one may be the active one.
    if (isPlayingFlag(playingState)) {
        runCatching {
            currentExoPlayer(exoPlayerState)?.playWhenReady = false
            currentExoPlayer(exoPlayerState)?.pause()
        }
        runCatching { currentMediaPlayer(mediaPlayerState)?.pause() }
        setPlayingFlag(playingState, false)
        VoicePlayback.clearIf(messageId)
    } else {
        startPlayback(
            messageId, endedState, mediaPlayerState, progressState, levelState, playingState,
            errorState, context, url, originalUrl, scope, sourceState, exoPlayerState,
            preparingState, preparedState, loadedState, playWhenPreparedState, durationHintMs,
        )
    }
}

private fun setSource(stateOwner: MutableState<String>, value: String) {
    stateOwner.value = value
}

private fun setExoPlayer(stateOwner: MutableState<ExoPlayer?>, value: ExoPlayer?) {
    stateOwner.value = value
}

private fun setMediaPlayer(stateOwner: MutableState<MediaPlayer?>, value: MediaPlayer?) {
    stateOwner.value = value
}

private fun setProgressValue(stateOwner: MutableFloatState, value: Float) {
    stateOwner.floatValue = value
}

private fun setLevelValue(stateOwner: MutableFloatState, value: Float) {
    stateOwner.floatValue = value
}

private fun setPlaybackFraction(stateOwner: MutableFloatState, value: Float) {
    stateOwner.floatValue = value
}

private fun readDurationMs(stateOwner: State<Long>): Long = stateOwner.value

private fun voiceTimbreBars(
    messageId: Long,
    count: Int = 36,
): List<Float> {
    // The seed depends only on messageId, so the same message always gets the same bar heights
    // across recompositions. Large ids simply wrap in Long arithmetic.
    val rnd = Random(messageId * 1_103_515_245L + 12_345L)
    return List(count) { i ->
        val timbre = (sin((i + 1) * 0.41f) + 1f) / 2f * 0.65f + 0.35f
        val jitter = rnd.nextFloat() * 0.84f + 0.16f
        jitter * timbre
    }
}

private fun formatMs(ms: Long): String {
    // Negative input shows as 0:00. For example, 125000 ms gives "2:05".
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val min = totalSec / 60
    val sec = totalSec % 60
    return "%d:%02d".format(min, sec)
}

/** Тело голосового сообщения: подпись и скрытая длительность в секундах. */
fun encodeVoiceBody(durationMs: Long): String {
    // Non-positive durations produce no marker, so parseVoiceDurationMs returns 0 for them.
    if (durationMs <= 0L) return "Голосовое"
    val sec = durationMs / 1000.0
    return "Голосовое\u200Bd=%.1f".format(Locale.US, sec)
}

/** Миллисекунды из тела сообщения (скрытая длительность), иначе 0. */
fun parseVoiceDurationMs(body: String?): Long {
    if (body.isNullOrBlank()) return 0L
    val m = Regex("\\u200Bd=(\\d+(?:\\.\\d+)?)").find(body) ?: return 0L
    val sec = m.groupValues[1].toDoubleOrNull() ?: return 0L
    // Values of zero, a day or more are treated as absent.
    if (sec <= 0.0 || sec >= 86400.0) return 0L
    // A tiny positive value such as 0.0004 s is kept as 1 ms, so it is not mistaken for the
    // "unknown" 0.
    return (sec * 1000.0).toLong().coerceAtLeast(1L)
}

/** Длительность аудио (мс) по URL или файлу, иначе 0. */
fun probeDurationMs(url: String): Long {
    val r = MediaMetadataRetriever()
    return try {
        when {
            url.startsWith("file:") -> {
                val path = runCatching { URI(url).path }.getOrNull()
                    ?: url.removePrefix("file://").removePrefix("file:/")
                // The finally block still releases the retriever on this early return.
                if (path.isBlank()) return 0L
                r.setDataSource(path)
            }
            url.startsWith("http://") || url.startsWith("https://") ->
                r.setDataSource(url, HashMap())
            else -> r.setDataSource(url)
        }
        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?: 0L
    } catch (_: Exception) {
        0L
    } finally {
        runCatching { r.release() }
    }
}
