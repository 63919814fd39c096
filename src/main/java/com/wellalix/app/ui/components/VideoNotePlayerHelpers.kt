package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

// Helpers of the inline video-note player that PlayerListener reports into.

/**
 * Copies the player's length and place into the note's state; while the user scrubs, the shown
 * place is theirs. A local file counts as fully buffered.
 */
internal fun syncProgressFromPlayer(
    durationMs: MutableState<Long>,
    positionMs: MutableState<Long>,
    scrubbing: MutableState<Boolean>,
    progress: MutableFloatState,
    localFile: MutableState<Boolean>,
    bufferProgress: MutableFloatState,
    player: ExoPlayer,
) {
    val d = player.duration
    if (d != C.TIME_UNSET && d > 0L) durationMs.value = d
    bufferProgress.floatValue = if (localFile.value) 1f else player.bufferedPercentage.coerceIn(0, 100) / 100f
    if (scrubbing.value) return
    positionMs.value = player.currentPosition.coerceAtLeast(0L)
    progress.floatValue = if (durationMs.value > 0L) (positionMs.value.toFloat() / durationMs.value).coerceIn(0f, 1f) else 0f
}

/** Shows the note at its start again (after it ended). */
internal fun resetToStartVisual(progress: MutableFloatState, positionMs: MutableState<Long>) {
    progress.floatValue = 0f
    positionMs.value = 0L
}

/**
 * Points the player at [url] and prepares it again; the note counts as local when the URL is a
 * file or content URI. After a media error the old error and end marks are cleared.
 */
internal fun rebindAndPrepare(
    activeUrl: MutableState<String>,
    localFile: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    error: MutableState<Boolean>,
    ended: MutableState<Boolean>,
    pendingPlay: MutableState<Boolean>,
    player: ExoPlayer,
    url: String,
    fromMediaError: Boolean = false,
) {
    activeUrl.value = url
    localFile.value = url.startsWith("file:") || url.startsWith("content://")
    ready.value = false
    buffering.value = !localFile.value
    if (fromMediaError) {
        error.value = false
        ended.value = false
    }
    runCatching {
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
    }.onFailure {
        error.value = true
        buffering.value = false
        pendingPlay.value = false
    }
}
