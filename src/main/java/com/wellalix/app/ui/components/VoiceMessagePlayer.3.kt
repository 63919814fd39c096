package com.wellalix.app.ui.components

import android.media.MediaPlayer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.ExoPlayerCache
import com.wellalix.app.media.LocalMediaCache
import java.util.Locale
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)

@androidx.media3.common.util.UnstableApi
@Composable
fun VoiceMessagePlayer(
    messageId: Long,
    mediaUrl: String,
    durationMs: Long?,
    playable: Boolean = true,
    onRegisterStop: ((action: () -> Unit) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val resolvedUrl = remember(mediaUrl) { mediaUrl.resolveAgainstFilesBase() }
    val url = resolvedUrl
    var playUrl by remember(messageId, resolvedUrl) {
        mutableStateOf(LocalMediaCache.resolvePlaybackMediaUri(context, resolvedUrl, messageId))
    }
    var playing by remember(messageId) { mutableStateOf(false) }
    var durationMs_ by remember(messageId, durationMs) {
        // A null or non-positive duration becomes 1 ms, so this value is never zero before the
        // player reports a real length.
        mutableFloatStateOf((durationMs?.coerceAtLeast(1L) ?: 1L).toFloat())
    }
    var isMediaCached by remember(messageId, resolvedUrl) {
        mutableStateOf(LocalMediaCache.isCached(context, messageId, resolvedUrl))
    }
        var autoRetried by remember(messageId, resolvedUrl) { mutableStateOf(false) }
        var proactiveFbSource by remember(messageId, resolvedUrl) { mutableStateOf(false) }
        var rateRetried by remember(messageId) { mutableStateOf(false) }
    var prepared by remember(messageId, resolvedUrl) { mutableStateOf(false) }
    var loading by remember(messageId, resolvedUrl) { mutableStateOf(false) }
    var error by remember(messageId, resolvedUrl) { mutableStateOf(false) }
    // Starts as ready when a cached copy exists, before any prepare.
    var ready by remember(messageId, resolvedUrl) { mutableStateOf(isMediaCached) }
    var playbackRate by remember {
        mutableFloatStateOf(VoicePlayback.rate)
    }
    var motionIntensity by remember { mutableFloatStateOf(0f) }

    fun openCachedCopy() {
        scope.launch {
            val local = LocalMediaCache.ensureLocalCopy(context, resolvedUrl, messageId)
            if (local != null) {
                // playUrl is replaced only when a local copy exists. A null result keeps the
                // current URI.
                playUrl = LocalMediaCache.playableUriString(local)
            }
        }
    }

    var pendingAutoPlay by remember(messageId, resolvedUrl) { mutableStateOf(false) }
    var positionMs by remember(messageId) { mutableFloatStateOf(0f) }
    var player by remember(messageId, resolvedUrl) { mutableStateOf<ExoPlayer?>(null) }
    var mediaPlayer by remember(messageId, resolvedUrl) { mutableStateOf<MediaPlayer?>(null) }

    // Lazily builds the ExoPlayer and wires playback state, rate retries and source fallbacks.
    fun ensurePlayer(): ExoPlayer {
        val existing = player
        if (existing != null) return existing
        return ExoPlayerCache.buildPlayer(
            context = context,
            audioBoostVoice = true,
        ).apply {
            // Stored before listeners and the media item are attached, so later calls reuse this
            // instance instead of building another.
            player = this
            repeatMode = Player.REPEAT_MODE_OFF
            applyRate(VoicePlayback.rate)
            setMediaItem(ExoPlayerCache.mediaItemForVoice(playUrl))
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        Player.STATE_READY -> {
                            val d = duration
                            if (d > 0) applyDuration(d)
                            ready = true
                            loading = false
                            prepared = true
                            error = false
                            // Set by the error retries, so playback resumes by itself once the
                            // replacement source is ready.
                            if (pendingAutoPlay) {
                                pendingAutoPlay = false
                                VoicePlayback.request(messageId)
                                playWhenReady = true
                                play()
                                playing = true
                            }
                        }
                        // The spinner shows only before the first READY, so rebuffering
                        // mid-playback leaves it hidden.
                        Player.STATE_BUFFERING -> { if (!ready) loading = true }
                        // Rewinds the shown position and releases the shared playback slot, but
                        // only if this message still holds it.
                        Player.STATE_ENDED -> {
                            pendingAutoPlay = false
                            playing = false
                            runCatching {
                                playWhenReady = false
                                pause()
                            }
                            positionMs = 0f
                            VoicePlayback.clearIf(messageId)
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // Ignores "playing" reports after the end or while playWhenReady is off, so
                    // only an explicit play sets the flag to true.
                    if (isPlaying && playbackState == Player.STATE_ENDED) return
                    if (isPlaying && !playWhenReady) return
                    playing = isPlaying
                }

                override fun onPlayerError(err: PlaybackException) {
                    // The first failure at a non-1x rate resets the shared rate to 1x and
                    // re-prepares the same source once. rateRetried is keyed by messageId only, so
                    // a changed URL does not allow a second reset.
                    if (!rateRetried && VoicePlayback.rate != 1f) {
                        rateRetried = true
                        VoicePlayback.resetToOne()
                        playbackRate = 1f
                        applyRate(1f)
                        pendingAutoPlay = true
                        loading = true
                        error = false
                        runCatching {
                            setMediaItem(ExoPlayerCache.mediaItemForVoice(playUrl))
                            prepare()
                        }
                        return
                    }
                    // The cache entry is dropped by the raw mediaUrl, while the cache was read
                    // with the resolved URL.
                    LocalMediaCache.invalidate(context, messageId, mediaUrl)
                    playing = false
                    ready = false
                    prepared = false
                    // The second failure switches from the cached or local URI to the resolved
                    // remote URL and auto-plays once it is ready.
                    if (!autoRetried) {
                        autoRetried = true
                        pendingAutoPlay = true
                        loading = true
                        error = false
                        playUrl = url
                        runCatching { stop() }
                        runCatching {
                            setMediaItem(ExoPlayerCache.mediaItemForVoice(url))
                            prepare()
                        }.onFailure {
                            // WebM is not handed to the MediaPlayer fallback and is shown as an
                            // error instead.
                            if (voiceLooksWebm()) {
                                error = true
                                loading = false
                                pendingAutoPlay = false
                            } else {
                                scope.launch {
                                    startMediaPlayerFallback(true)
                                }
                            }
                        }
                    } else {
                        // WebM sources that fail are retried once as their .m4a counterpart.
                        if (voiceLooksWebm() &&
                            !playUrl.substringBefore('?').lowercase(Locale.ROOT).endsWith(".m4a")
                        ) {
                            // For example, ".../a.webm?t=1" becomes ".../a.m4a?t=1" and
                            // ".../a.webm" becomes ".../a.m4a". The match is case-insensitive.
                            val m4aUrl = Regex("\\.webm(\\?|$)", RegexOption.IGNORE_CASE).replace(url, ".m4a$1")
                            // With no ".webm" suffix the URL is unchanged, so this falls through
                            // to the final error or fallback.
                            if (m4aUrl != url) {
                                autoRetried = true
                                pendingAutoPlay = true
                                loading = true
                                error = false
                                playUrl = m4aUrl
                                runCatching { stop() }
                                runCatching {
                                    setMediaItem(ExoPlayerCache.mediaItemForVoice(m4aUrl))
                                    prepare()
                                }.onFailure {
                                    error = true
                                    loading = false
                                    pendingAutoPlay = false
                                }
                                return
                            }
                        }
                        // This is the last stage: WebM ends in error, and anything else is retried
                        // through MediaPlayer.
                        if (voiceLooksWebm()) {
                            error = true
                            loading = false
                            pendingAutoPlay = false
                            playing = false
                        } else {
                            scope.launch {
                                startMediaPlayerFallback(true)
                            }
                        }
                    }
                }
            })
        }
    }


}
