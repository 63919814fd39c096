/*
 * Plays one page of the clip pager, choosing by the clip's service between an ExoPlayer fed from
 * the backend stream address and a WebView showing the service's embed. On the ExoPlayer path,
 * state holders keyed by clip.id give a page that switches to another clip a new player and new UI
 * flags. One effect loads the media, and runs again when the quality changes. A second applies
 * volume, speed and whether to play. A third, on the active page only, feeds the seek bar every
 * 500 ms. Tap and double-tap handlers share pausedUi with the player listener. The web path shows
 * a spinner until its WebViewClient turns off the shared loading flag.
 */
package com.wellalix.app.ui.clips

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.ui.components.resolveMediaUrl
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * One page of the clip player. YouTube clips stream through the backend proxy into an ExoPlayer
 * (tap pauses, double tap seeks ±10 s); other services show their web embed. Only the [active] page
 * plays; it reports its position to [onSeekReady] (fraction, duration in ms, seek function), the end
 * of playback to [onPlaybackEnded] and pauses to [onPlayerPausedChange].
 */
@Composable
internal fun ClipEmbedPage(
    clip: ClipItemDto,
    active: Boolean,
    muted: Boolean,
    quality: ClipQuality,
    playbackRate: Float,
    resumePlaying: Boolean,
    resumeTime: Int,
    onSeekReady: ((Float, Long, (Float) -> Unit) -> Unit)?,
    onPlaybackEnded: (() -> Unit)?,
    onPlayerPausedChange: ((Boolean) -> Unit)?,
) {
    // Only a service equal to "youtube", ignoring case, takes the ExoPlayer path; every other
    // value, a blank one included, gets the web embed.
    if (clip.service.equals("youtube", ignoreCase = true)) {
        ClipExoPage(clip, active, muted, quality, playbackRate, resumePlaying, resumeTime, onSeekReady, onPlaybackEnded, onPlayerPausedChange)
    } else {
        ClipWebPage(clip)
    }
}

@Composable
private fun ClipExoPage(
    clip: ClipItemDto,
    active: Boolean,
    muted: Boolean,
    quality: ClipQuality,
    playbackRate: Float,
    resumePlaying: Boolean,
    resumeTime: Int,
    onSeekReady: ((Float, Long, (Float) -> Unit) -> Unit)?,
    onPlaybackEnded: (() -> Unit)?,
    onPlayerPausedChange: ((Boolean) -> Unit)?,
) {
    val context = LocalContext.current
    // Keyed by clip.id, so a pager page that is reused for another clip builds a new player rather
    // than keeping the old media.
    val exoPlayer = remember(clip.id) { ExoPlayer.Builder(context).build() }
    val buffering = remember(clip.id) { mutableStateOf(true) }
    val hasFrame = remember(clip.id) { mutableStateOf(false) }
    val pausedUi = remember(clip.id) { mutableStateOf(false) }
    val tapFlashPaused = remember(clip.id) { mutableStateOf(false) }
    val seekFlashSec = remember(clip.id) { mutableStateOf(0) }
    // The listener and tap handlers are created once per effect; rememberUpdatedState lets them
    // call the latest callbacks without restarting the effects.
    val endedCb = rememberUpdatedState(onPlaybackEnded)
    val interactCb = rememberUpdatedState(onPlayerPausedChange)
    // Keyed on quality as well as the player: picking another quality runs this again, sets the
    // new stream address, seeks to resumeTime once more and re-prepares.
    DisposableEffect(exoPlayer, quality) {
        val listener = ClipYoutubeExoListener(true, Ref.BooleanRef(), endedCb, buffering, exoPlayer, hasFrame, pausedUi)
        exoPlayer.addListener(listener)
        exoPlayer.setMediaItem(MediaItem.fromUri(buildClipStreamUrl(clip, quality)))
        // resumeTime is in seconds and seekTo takes milliseconds, so 90 becomes 90000; zero or a
        // negative value starts from the beginning.
        if (resumeTime > 0) exoPlayer.seekTo(resumeTime * 1000L)
        exoPlayer.prepare()
        ClipYoutubeExoDispose(exoPlayer, listener)
    }
    // resumePlaying is not a key, so a change to it alone is picked up only when one of the keys
    // changes.
    LaunchedEffect(exoPlayer, active, muted, playbackRate) {
        exoPlayer.volume = if (muted) 0f else 1f
        exoPlayer.setPlaybackSpeed(playbackRate)
        // An inactive page still plays when resumePlaying is true.
        exoPlayer.playWhenReady = active || resumePlaying
    }
    // The active page reports its position twice a second for the seek bar.
    LaunchedEffect(exoPlayer, active, onSeekReady) {
        // With no seek callback the page reports nothing and the effect ends at once.
        val report = onSeekReady ?: return@LaunchedEffect
        val seek = ClipYoutubeSeekAction(exoPlayer)
        // active is the value captured at launch, so the loop only ends when a change of key
        // cancels the effect.
        while (active) {
            // A duration that is not yet known (zero or negative) is reported as 0, and the
            // fraction as 0; otherwise position 30000 of 120000 ms reports 0.25.
            val dur = exoPlayer.duration.takeIf { it > 0 } ?: 0L
            report(if (dur > 0) exoPlayer.currentPosition.toFloat() / dur else 0f, dur, seek)
            delay(500)
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(exoPlayer) {
                detectTapGestures(
                    onTap = ClipYoutubePlayPauseTap(exoPlayer, interactCb, pausedUi, tapFlashPaused),
                    onDoubleTap = ClipYoutubeSeekTap(true, this, exoPlayer, interactCb, seekFlashSec, pausedUi),
                )
            },
    ) {
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; player = exoPlayer } },
            modifier = Modifier.fillMaxSize(),
        )
        // The spinner shows only until the first frame; once hasFrame is true, buffering alone no
        // longer brings it back.
        if (buffering.value && !hasFrame.value) {
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
        }
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ClipWebPage(clip: ClipItemDto) {
    val loading = remember(clip.id) { mutableStateOf(true) }
    // An embed address that resolveMediaUrl cannot resolve is loaded as it stands.
    val url = resolveMediaUrl(clip.embedUrl) ?: clip.embedUrl
    DisposableEffect(clip.id, effect = ClipWebEmbedEffect)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    settings.javaScriptEnabled = true
                    // Lets the embed start its media without a user tap.
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = ClipWebViewClient(fillCover = true, loading = loading)
                    webChromeClient = ClipWebChromeClient()
                    // The page loads only when the factory creates the view; with no update block,
                    // a later url on the same view is not loaded.
                    loadUrl(url)
                }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.fillMaxSize(),
        )
        // loading starts true for each clip id and is handed to ClipWebViewClient, which owns
        // turning it off.
        if (loading.value) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
    }
}
