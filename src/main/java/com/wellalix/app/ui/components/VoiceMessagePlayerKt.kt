package com.wellalix.app.ui.components

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackParameters
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val VOICE_MAX_PLAYBACK_SPEED: Float = 2.5f

private fun ExoPlayer.applyVoiceSpeed(speed: Float) {
    runCatching {
        // Speed is clamped to 0.75..2.5, so 3.0 plays at 2.5 and 0.5 at 0.75; runCatching drops
        // any failure to set it.
        val safe = speed.coerceIn(0.75f, VOICE_MAX_PLAYBACK_SPEED).toFloat()
        playbackParameters = if (safe == 1f) {
            PlaybackParameters.DEFAULT
        } else {
            // Pitch stays 1 so faster voice playback keeps its normal tone.
            PlaybackParameters(safe, 1f)
        }
    }
}

private fun applyDuration(durationMs: MutableFloatState, value: Long) {
    // Zero or negative durations are ignored, keeping the last known value.
    if (value > 0L) durationMs.floatValue = value.toFloat()
}

private fun voiceLooksWebm(
    serverUrl: String,
    url: MutableState<String>,
    urlFallback: String = url.value,
): Boolean {
    // The query is cut first so "a.ogg?t=1" still matches the suffix check.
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
private suspend fun ensureLocalPlayUrl(
    url: MutableState<String>,
    serverUrl: String,
    context: Context,
    messageId: Long,
    mediaUrl: String,
): String {
    val current = url.value.ifBlank { serverUrl }
    if (current.startsWith("file:") || current.startsWith("content://")) {
        return current
    }
    val local = withContext(Dispatchers.IO) {
        LocalMediaCache.ensureDownloaded(context, messageId, mediaUrl)
    }
    // A successful download is stored in url so later calls return early; otherwise the remote URL
    // is used.
    if (!local.isNullOrBlank()) {
        url.value = local
        return local
    }
    return current
}
