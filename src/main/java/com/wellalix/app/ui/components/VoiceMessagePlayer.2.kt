package com.wellalix.app.ui.components

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.data.local.TokenStorage
import com.wellalix.app.media.LocalMediaCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Releases any current players and plays the message through a platform MediaPlayer,
// retrying once from the remote URL when the local source fails.
private suspend fun startMediaPlayerFallback(
    player: MutableState<ExoPlayer?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    useMediaPlayer: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    prepared: MutableState<Boolean>,
    pendingAutoPlay: MutableState<Boolean>,
    playUrl: MutableState<String>,
    url: String,
    context: Context,
    messageId: Long,
    mediaUrl: String,
    durationMs: MutableFloatState,
    playing: MutableState<Boolean>,
    scope: CoroutineScope,
    positionMs: MutableFloatState,
    autoPlay: Boolean,
    allowRemoteRetry: Boolean,
) {
    withContext(Dispatchers.Main) {
        runCatching { player.value?.release() }
        player.value = null
        runCatching { mediaPlayer.value?.release() }
        mediaPlayer.value = null
        useMediaPlayer.value = true
        loading.value = true
        error.value = false
        ready.value = false
        prepared.value = false
        pendingAutoPlay.value = autoPlay
    }
    val src = ensureLocalPlayUrl(playUrl, url, context, messageId, mediaUrl)
    withContext(Dispatchers.Main) {
        val mp = MediaPlayer()
        mediaPlayer.value = mp
        // Per-player flag; together with allowRemoteRetry = false on the recursive calls, a
        // failing message is retried at most once.
        var retried = false
        mp.setOnPreparedListener { readyPlayer ->
            ready.value = true
            prepared.value = true
            loading.value = false
            error.value = false
            val dur = readyPlayer.duration.toLong()
            if (dur > 0) applyDuration(durationMs, dur)
            if (pendingAutoPlay.value) {
                pendingAutoPlay.value = false
                VoicePlayback.request(messageId)
                runCatching { readyPlayer.start(); playing.value = true }.onFailure {
                    playing.value = false
                    // A file: URL has no remote copy to fall back to, so a start failure there
                    // ends in the error state.
                    if (allowRemoteRetry && !retried && !url.startsWith("file:")) {
                        retried = true
                        scope.launch {
                            startMediaPlayerFallback(player, mediaPlayer, useMediaPlayer, loading, error, ready, prepared, pendingAutoPlay, playUrl, url, context, messageId, mediaUrl, durationMs, playing, scope, positionMs, autoPlay = true, allowRemoteRetry = false)
                        }
                    } else {
                        error.value = true
                        loading.value = false
                    }
                }
            }
        }
        mp.setOnCompletionListener { completed ->
            playing.value = false
            positionMs.floatValue = 0f
            // Rewinds so the next play starts from the beginning.
            runCatching { completed.seekTo(0) }
            VoicePlayback.clearIf(messageId)
        }
        mp.setOnErrorListener { _, _, _ ->
            playing.value = false
            if (allowRemoteRetry && !retried) {
                retried = true
                loading.value = true
                error.value = false
                // Drops the cached local copy for this message before the retry.
                LocalMediaCache.invalidate(context, messageId, mediaUrl)
                scope.launch {
                    startMediaPlayerFallback(player, mediaPlayer, useMediaPlayer, loading, error, ready, prepared, pendingAutoPlay, playUrl, url, context, messageId, mediaUrl, durationMs, playing, scope, positionMs, autoPlay = pendingAutoPlay.value, allowRemoteRetry = false)
                }
            } else {
                error.value = true
                loading.value = false
                pendingAutoPlay.value = false
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        val bound = bindSource(scope,mp, context, src)
        if (!bound) {
            // Retrying with the same string would fail the same way, so the remote URL is tried
            // only when it differs from the local source.
            if (allowRemoteRetry && src != url) {
                if (bindSource(scope,mp, context, url)) mp.prepareAsync()
                else {
                    error.value = true
                    loading.value = false
                    pendingAutoPlay.value = false
                    useMediaPlayer.value = false
                }
            } else {
                error.value = true
                loading.value = false
                pendingAutoPlay.value = false
                useMediaPlayer.value = false
            }
            // The remote-retry branch has already called prepareAsync, so the prepare below must
            // not run again.
            return@withContext
        }
        runCatching { mp.prepareAsync() }.onFailure {
            error.value = true
            loading.value = false
            pendingAutoPlay.value = false
        }
    }
}

private fun bindSource(scope: CoroutineScope, player: MediaPlayer, context: Context, src: String): Boolean = runCatching {
    // setDataSource is only valid on an idle player, and the same player can be bound twice (local
    // source, then the remote URL), so it is reset first.
    player.reset()
    when {
        src.startsWith("file:") -> {
            // Passes the plain filesystem path, falling back to the raw string when the URI has no
            // path.
            val path = Uri.parse(src).path ?: src
            player.setDataSource(path)
        }
        src.startsWith("content://") -> player.setDataSource(context, Uri.parse(src))
        src.startsWith("http://") || src.startsWith("https://") -> {
            val headers = HashMap<String, String>()
            // A failed token lookup is ignored; the request still goes out without an
            // Authorization header.
            runCatching {
                val token = TokenStorage(context).peekAccessToken()?.takeIf { it.isNotBlank() }
                if (token != null) headers["Authorization"] = "Bearer $token"
            }
            headers["X-App-Client"] = "android"
            player.setDataSource(context, Uri.parse(src), headers)
        }
        else -> player.setDataSource(src)
    }
    // Any exception from reset or setDataSource yields false instead of propagating.
    true
}.getOrDefault(false)
