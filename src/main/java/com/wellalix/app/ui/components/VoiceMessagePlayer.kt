/*
 * Draws a chat voice-message bubble and plays its audio, mainly through a media3 ExoPlayer, with a
 * platform MediaPlayer as the fallback. The composable keeps per-message flags and player
 * references in remembered MutableState holders and passes them into top-level functions. A tap
 * goes to toggle, which pauses, starts playback or calls preparePlayer; preparePlayer may download
 * a local copy, builds the player through ensurePlayer and, when ExoPlayer setup throws, switches
 * to startMediaPlayerFallback. Player listeners write into the same holders, and an 80 ms loop
 * copies the position out for the waveform and labels. VoicePlayback holds the shared active id
 * and rate, and each bubble pauses itself when another message becomes active.
 */
package com.wellalix.app.ui.components

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import com.wellalix.app.media.LocalMediaCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.sin
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.local.TokenStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.setValue
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.wellalix.app.media.ExoPlayerCache
import java.util.Locale
import android.media.MediaMetadataRetriever
import androidx.compose.runtime.State
import java.net.URI
import java.util.Random
import kotlin.jvm.internal.Ref
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Voice message bubble: play/pause button, seekable waveform, position/duration labels
 * and a playback-rate chip. A bubble that is not [playable] has its button disabled; [onRegisterStop]
 * gets an action that stops this bubble's playback (for a caller that starts something else).
 */
@Composable
fun VoiceMessagePlayer(
    messageId: Long,
    mediaUrl: String,
    textColor: Color,
    accent: Color,
    deferLoad: Boolean = false,
    onRequestLoad: (() -> Unit)? = null,
    knownDurationMs: Long = 0L,
    playable: Boolean = true,
    onRegisterStop: ((action: () -> Unit) -> Unit)? = null,
) {
    // Returns before any state is remembered when resolveMediaUrl gives null, so such a message
    // renders nothing at all.
    val resolved = resolveMediaUrl(mediaUrl) ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed when the message or either URL changes: a local copy from LocalMediaCache is
    // preferred and the resolved URL is used otherwise. It is a MutableState because
    // preparePlayer, ensurePlayer and the fallback later switch it to a downloaded file, the
    // remote URL or an .m4a variant.
    val playUrl = remember(messageId, resolved, mediaUrl) {
        LocalMediaCache.warm(context)
        mutableStateOf(LocalMediaCache.resolve(messageId, mediaUrl) ?: resolved)
    }
    // Every per-message flag below is keyed on messageId, so when a list reuses this composable
    // for another message, the flags, positions and player references all start fresh instead of
    // carrying over.
    val playing = remember(messageId) { mutableStateOf(false) }
    val ready = remember(messageId) { mutableStateOf(false) }
    val loading = remember(messageId) { mutableStateOf(false) }
    val prepared = remember(messageId) { mutableStateOf(false) }
    val pendingAutoPlay = remember(messageId) { mutableStateOf(false) }
    val positionMs = remember(messageId) { mutableFloatStateOf(0f) }
    // Seeded once from the hint, with negative hints clamped to 0. A value of 0 means unknown: the
    // duration label then shows "—:—", progress stays 0 and waveform taps do nothing until a
    // player, the probe or a later hint supplies a length.
    val durationMs = remember(messageId) {
        mutableFloatStateOf(knownDurationMs.coerceAtLeast(0L).toFloat())
    }
    val seeking = remember(messageId) { mutableStateOf(false) }
    val error = remember(messageId) { mutableStateOf(false) }
    // autoRetried and rateRetried each allow one pass of the matching recovery step in
    // ensurePlayer's error listener.
    val autoRetried = remember(messageId) { mutableStateOf(false) }
    val rateRetried = remember(messageId) { mutableStateOf(false) }
    val activeId by VoicePlayback.activeIdState
    // Not keyed on messageId. It is read from VoicePlayback.rate when first remembered, and
    // afterwards it is changed only by the rate chip and by ensurePlayer's rate retry.
    val playbackRate = remember { mutableFloatStateOf(VoicePlayback.rate) }
    // A bubble holds at most one reference of each player kind. useMediaPlayer tells the polling
    // loop, the rate chip and preparePlayer which of the two is current.
    val player = remember(messageId) { mutableStateOf<ExoPlayer?>(null) }
    val mediaPlayer = remember(messageId) { mutableStateOf<MediaPlayer?>(null) }
    val useMediaPlayer = remember(messageId) { mutableStateOf(false) }

    // Local files and content URIs are probed for their duration when it is not known yet.
    LaunchedEffect(messageId, playUrl.value, knownDurationMs) {
        // durationMs was seeded only once, so a hint that arrives later is applied here. Example:
        // a hint of 0 at first and 4200 later gives durationMs 4200.
        if (knownDurationMs > 0L && durationMs.floatValue <= 0f) durationMs.floatValue = knownDurationMs.toFloat()
        // Skips the probe when a length is already known or loading is deferred, so a bubble the
        // user has not asked to load does not read its source.
        if (durationMs.floatValue > 0f || deferLoad) return@LaunchedEffect
        // Only local files and content URIs are probed; remote sources get their duration from the
        // player once it is ready.
        if (!playUrl.value.startsWith("file:") && !playUrl.value.startsWith("content://")) return@LaunchedEffect
        // The probe runs on the IO dispatcher. A result of 0 or less leaves durationMs unchanged.
        val ms = withContext(Dispatchers.IO, ProbedDurationTask(playUrl))
        if (ms > 0L) durationMs.floatValue = ms.toFloat()
    }

    // Keyed on messageId only, so the disposer is set up once per message, and its disposal runs
    // when the message changes or the bubble leaves composition. The players and playUrl are
    // passed as holders, so the disposer sees whichever instance is current at that moment.
    DisposableEffect(messageId) {
        loading.value = false
        VoicePlayerDisposer(messageId, this, context, mediaUrl, player, mediaPlayer, playUrl)
    }

    // Registers again when the message or the callback changes. Each pause is wrapped on its own,
    // so a failing player does not keep the other from pausing. The active id is cleared only if
    // it still points at this message.
    LaunchedEffect(messageId, onRegisterStop) {
        onRegisterStop?.invoke {
            runCatching { player.value?.apply { playWhenReady = false; pause() } }
            runCatching { mediaPlayer.value?.pause() }
            playing.value = false
            VoicePlayback.clearIf(messageId)
        }
    }

    // Stop this player when another message becomes active.
    LaunchedEffect(activeId) {
        // Reacts only while this bubble is playing. Both player kinds are paused because either
        // one may be the current one.
        if (activeId != messageId && playing.value) {
            try {
                player.value?.apply {
                    playWhenReady = false
                    pause()
                }
            } catch (_: Throwable) {
            }
            try {
                mediaPlayer.value?.pause()
            } catch (_: Throwable) {
            }
            playing.value = false
        }
    }

    // The loop restarts whenever playing, ready or the player kind changes, and it ends as soon as
    // playback stops or the player is no longer ready.
    LaunchedEffect(playing.value, ready.value, useMediaPlayer.value) {
        while (playing.value && ready.value) {
            // Skipped while seeking is set, so a position placed by the finger is not overwritten
            // by the player's older one.
            if (!seeking.value) {
                // A missing player or a failing read keeps the previous position instead of
                // resetting it to 0.
                positionMs.floatValue = if (useMediaPlayer.value) {
                    try { mediaPlayer.value?.currentPosition?.toFloat() ?: positionMs.floatValue }
                    catch (_: Throwable) { positionMs.floatValue }
                } else {
                    try { player.value?.currentPosition?.toFloat() ?: positionMs.floatValue }
                    catch (_: Throwable) { positionMs.floatValue }
                }
                // The duration is refreshed from the live player. Values of 0 or less mean unknown
                // and are ignored, so a hint or probed value stays. Example: a hint of 5000 and a
                // player reporting 5230 gives applyDuration 5230.
                val actualMs = if (useMediaPlayer.value) mediaPlayer.value?.duration?.toLong() ?: 0L
                else player.value?.duration ?: 0L
                if (actualMs > 0L) applyDuration(durationMs, actualMs)
            }
            // Polls every 80 ms, which is about 12 updates a second; this is what advances the
            // waveform and the position label.
            delay(80)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // enabled follows only playable. The holders go into toggle by position, so its
            // parameter names describe that order, not what they hold; for example, its endedState
            // receives useMediaPlayer.
            MediaPlayPauseButton(
                playing = playing.value,
                onClick = {
                    toggle(
                        context,
                        messageId,
                        mediaUrl,
                        resolved,
                        onRequestLoad,
                        deferLoad,
                        error,
                        prepared,
                        ready,
                        useMediaPlayer,
                        player,
                        mediaPlayer,
                        playUrl,
                        scope,
                        positionMs,
                        durationMs,
                        playing,
                        loading,
                        pendingAutoPlay,
                        knownDurationMs,
                        rateRetried,
                        playbackRate,
                        autoRetried
                    )
                },
                accent = accent,
                enabled = playable,
                loading = loading.value && !playing.value,
                contentDescription = when {
                    // The checks run in order, so a playing bubble reads as pause even while
                    // loading is set, and the retry label shows only when neither playing nor
                    // loading.
                    playing.value -> "Пауза"
                    loading.value -> "Загрузка"
                    error.value -> "Повторить"
                    else -> "Слушать"
                }
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Remembered per message and seeded from messageId, so the same message always
                // draws the same shape; the bars are not derived from the audio.
                val bars = remember(messageId) { voiceTimbreBars(messageId) }
                // Example: position 3000 with duration 12000 gives 0.25. With the duration unknown
                // (0), progress stays 0 rather than dividing by zero.
                val progress = if (durationMs.floatValue > 0f) {
                    (positionMs.floatValue / durationMs.floatValue).coerceIn(0f, 1f)
                } else {
                    0f
                }
                // Both gesture blocks list durationMs.floatValue as a key, so their detectors
                // restart whenever the duration value changes.
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(28.dp)
                        .pointerInput(durationMs.floatValue, messageId, "tap") {
                            // Seeks to the tapped point; works while paused and keeps playing if it was playing.
                            detectTapGestures(onTap = SeekPressHandler(seeking, knownDurationMs, this, player, mediaPlayer, durationMs, positionMs, messageId, playing))
                        }
                        .pointerInput(durationMs.floatValue, messageId, knownDurationMs, "drag") {
                            // Whether playback was running when the drag started, because
                            // onDragEnd needs it to decide whether to resume.
                            val resumeAfterDrag = Ref.BooleanRef()
                            // The start handler records in resumeAfterDrag whether playback was
                            // running. Moves only seek, and the end handler resumes playback when
                            // that record is set.
                            detectHorizontalDragGestures(
                                onDragStart = SeekDragStartHandler(resumeAfterDrag, this, seeking, player, mediaPlayer, playing, knownDurationMs, durationMs, positionMs),
                                onDragEnd = {
                                    seeking.value = false
                                    if (resumeAfterDrag.element) {
                                        // Claims the active slot before resuming, so other bubbles
                                        // pause. Only the ExoPlayer is told to play here.
                                        VoicePlayback.request(messageId)
                                        player.value?.play()
                                        playing.value = true
                                    }
                                    resumeAfterDrag.element = false
                                },
                                onDragCancel = {
                                    resumeAfterDrag.element = false
                                    seeking.value = false
                                },
                                onHorizontalDrag = SeekDragMoveHandler(knownDurationMs, this, player, mediaPlayer, durationMs, positionMs),
                            )
                        }
                ) {
                    // Drawing stops when the list is empty, which also keeps the lastIndex
                    // arithmetic below away from -1.
                    if (bars.isEmpty()) return@Canvas
                    val gap = 2.dp.toPx()
                    // The width left after one gap between each pair of bars is shared equally.
                    // Example: 300 px wide, a 4 px gap (2 dp at density 2) and 36 bars give (300 −
                    // 35·4)/36 ≈ 4.44 px. On very narrow canvases each bar keeps at least 1.6 px.
                    val barWidth = ((size.width - gap * (bars.lastIndex)) / bars.size).coerceAtLeast(1.6f)
                    // Example: progress 0.5 with 36 bars fills bars 0–17, and while playing bar 18
                    // is the live bar. At progress 1 the live index is clamped to 35, and a paused
                    // bubble uses -1, so no bar ripples.
                    val activeCount = (progress * bars.size).toInt()
                    val liveBar = if (playing.value) activeCount.coerceIn(0, bars.lastIndex) else -1
                    bars.forEachIndexed { index, amp0 ->
                        val ripple = if (index == liveBar) {
                            (sin(positionMs.floatValue / 70f) * 0.12f)
                        } else {
                            0f
                        }
                        // The live bar's height moves by up to ±0.12 as the position advances. The
                        // result is clamped to 0.12–1, and then to at least 3 dp in height.
                        val amp = (amp0 + ripple).coerceIn(0.12f, 1f)
                        val barHeight = (size.height * amp).coerceAtLeast(3.dp.toPx())
                        val x = index * (barWidth + gap)
                        // Centres each bar vertically in the 28 dp canvas.
                        val y = (size.height - barHeight) / 2f
                        val color = when {
                            index < activeCount -> accent
                            index == liveBar -> accent
                            else -> textColor.copy(alpha = 0.28f)
                        }
                        drawRoundRect(
                            color = color,
                            topLeft = Offset(x, y),
                            size = Size(barWidth, barHeight),
                            cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Priority: error text, then loading text, then the plain label for a deferred
                    // message not yet prepared, and only then the elapsed time.
                    val status = when {
                        error.value -> "Ошибка — нажмите ещё раз"
                        loading.value -> "Загрузка…"
                        deferLoad && !prepared.value -> "Голосовое"
                        else -> formatMs(positionMs.floatValue.toLong())
                    }
                    Text(text = status, color = textColor.copy(alpha = 0.75f), fontSize = 11.sp)
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = if (durationMs.floatValue > 0f) formatMs(durationMs.floatValue.toLong()) else "—:—",
                        color = textColor.copy(alpha = 0.75f),
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.width(6.dp))
                    // Only exactly 1.5 gets its own label. Any rate of 2 or more reads "2×", and
                    // every other value reads "1×".
                    val rateLabel = when {
                        playbackRate.floatValue == 1.5f -> "1.5×"
                        playbackRate.floatValue >= 2f -> "2×"
                        else -> "1×"
                    }
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(
                                if (playbackRate.floatValue == 1f) accent.copy(alpha = 0.14f)
                                else accent.copy(alpha = 0.28f)
                            )
                            .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(999.dp))
                            .clickable {
                                // The rate is cycled in shared VoicePlayback state. It is applied
                                // at once to an existing ExoPlayer and to a playing MediaPlayer
                                // fallback, and other bubbles read it when they are created.
                                val cycleRate = VoicePlayback.cycleRate()
                                // The local copy is updated so this bubble redraws its chip. The
                                // ExoPlayer, if one exists, gets the new rate at once.
                                playbackRate.floatValue = cycleRate
                                player.value?.applyVoiceSpeed(cycleRate)
                                // A MediaPlayer that is not playing is left untouched here.
                                // runCatching absorbs a failure to set playback params.
                                mediaPlayer.value?.takeIf { useMediaPlayer.value && it.isPlaying }?.let { mp ->
                                    runCatching { mp.playbackParams = mp.playbackParams.setSpeed(cycleRate) }
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "скорость", color = textColor.copy(alpha = 0.7f), fontSize = 10.sp)
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = rateLabel,
                            color = accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            }
        }
    }
}

/**
 * A tap on the waveform: moves the shown position to the tapped x and seeks the player there,
 * resuming playback if it was playing. The duration falls back to the player's, then the known one.
 */
internal fun seekPlayback(
    knownDurationMs: Long,
    scope: PointerInputScope,
    player: MutableState<ExoPlayer?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    durationMs: MutableFloatState,
    positionMs: MutableFloatState,
    messageId: Long,
    playing: MutableState<Boolean>,
    x: Float,
) {
    // Returns without touching any player while no duration can be found, so taps before loading
    // only do nothing.
    val target = moveToWaveformX(knownDurationMs, scope, player, durationMs, positionMs, x) ?: return
    // Without an ExoPlayer, a playing MediaPlayer fallback seeks instead; a paused one resumes
    // from the displayed position when started.
    val p = player.value ?: run {
        // Only a MediaPlayer that is currently playing is moved; for a paused one, only positionMs
        // has changed.
        runCatching { mediaPlayer.value?.takeIf { it.isPlaying }?.seekTo(target.toInt()) }
        return
    }
    try {
        // playWhenReady counts as well as isPlaying, so a player that is buffering toward playback
        // is treated as playing and resumed after the seek.
        val wasPlaying = p.isPlaying || p.playWhenReady
        if (wasPlaying) {
            p.playWhenReady = false
            p.pause()
        }
        // On the resume path, VoicePlayback.request runs first so this bubble becomes the active
        // one and the others pause themselves.
        p.seekTo(target)
        if (wasPlaying) {
            VoicePlayback.request(messageId)
            p.playWhenReady = true
            p.play()
            playing.value = true
        } else {
            // A paused player stays paused at the new spot, and the flag is forced to false.
            playing.value = false
        }
    } catch (_: Throwable) {
    }
}

/** A drag over the waveform: the shown position follows the finger and the player only seeks. */
internal fun seekPlayback(
    knownDurationMs: Long,
    scope: PointerInputScope,
    player: MutableState<ExoPlayer?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    durationMs: MutableFloatState,
    positionMs: MutableFloatState,
    x: Float,
) {
    // Uses the same duration rules as a tap. Unlike a tap, it never pauses or resumes, because the
    // drag start and end handlers do that.
    val target = moveToWaveformX(knownDurationMs, scope, player, durationMs, positionMs, x) ?: return
    val p = player.value ?: run {
        runCatching { mediaPlayer.value?.takeIf { it.isPlaying }?.seekTo(target.toInt()) }
        return
    }
    try {
        p.seekTo(target)
    } catch (_: Throwable) {
    }
}

/**
 * Moves the shown position to the waveform's [x] and returns the time there, or null while no
 * duration is known. Duration fallback order: the state value, then the ExoPlayer's duration, then
 * [knownDurationMs]; a fallback is written back into the state so later taps use it directly.
 */
private fun moveToWaveformX(
    knownDurationMs: Long,
    scope: PointerInputScope,
    player: MutableState<ExoPlayer?>,
    durationMs: MutableFloatState,
    positionMs: MutableFloatState,
    x: Float,
): Long? {
    val p = player.value
    // Falls back from the state value to the ExoPlayer's duration and then to the hint. A fallback
    // is written back into the state, so later calls take the first branch.
    val total = when {
        durationMs.floatValue > 0f -> durationMs.floatValue
        p != null && p.duration > 0L -> p.duration.toFloat().also { durationMs.floatValue = it }
        knownDurationMs > 0L -> knownDurationMs.toFloat().also { durationMs.floatValue = it }
        else -> 0f
    }
    if (total <= 0f) return null
    // Example: a 280 px canvas and x = 70 give a fraction of 0.25, and with a total of 8000 ms the
    // target is 2000 ms. Positions past either edge clamp to 0 or the total. The width is forced
    // to at least 1 to avoid dividing by zero.
    val target = ((x / scope.size.width.coerceAtLeast(1)).coerceIn(0f, 1f) * total)
        .toLong()
        .coerceIn(0L, total.toLong())
    positionMs.floatValue = target.toFloat()
    return target
}

// Releases any current players and plays the message through a platform MediaPlayer,
// retrying once from the remote URL when the local source fails.
internal suspend fun startMediaPlayerFallback(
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
    allowRemoteRetry: Boolean = true,
) {
    // Both players and the Compose state are changed on the main dispatcher. With the ExoPlayer
    // released and its reference cleared, ensurePlayer will build a new one if the ExoPlayer path
    // is used again.
    withContext(Dispatchers.Main) {
        runCatching { player.value?.release() }
        player.value = null
        runCatching { mediaPlayer.value?.release() }
        mediaPlayer.value = null
        // Set at once, so the polling loop and preparePlayer treat the MediaPlayer as current even
        // before it is prepared.
        useMediaPlayer.value = true
        loading.value = true
        error.value = false
        ready.value = false
        prepared.value = false
        // Carries the request to start into the prepared listener below.
        pendingAutoPlay.value = autoPlay
    }
    // src may differ from url; when it does and binding src fails, url is bound instead further
    // down.
    val src = ensureLocalPlayUrl(playUrl, url, context, messageId, mediaUrl)
    withContext(Dispatchers.Main) {
        val mp = MediaPlayer()
        mediaPlayer.value = mp
        // Shared only by the listeners of this MediaPlayer. A restarted call gets its own flag but
        // receives allowRemoteRetry = false, so a chain restarts at most once.
        var retried = false
        mp.setOnPreparedListener { readyPlayer ->
            ready.value = true
            prepared.value = true
            loading.value = false
            error.value = false
            // The MediaPlayer's duration is in ms and can be negative when unknown, hence the
            // check for a positive value.
            val dur = readyPlayer.duration.toLong()
            if (dur > 0) applyDuration(durationMs, dur)
            if (pendingAutoPlay.value) {
                pendingAutoPlay.value = false
                VoicePlayback.request(messageId)
                // If start throws, one restart is allowed, and only when url does not start with
                // "file:". Otherwise the bubble shows the error state.
                runCatching { readyPlayer.start(); playing.value = true }.onFailure {
                    playing.value = false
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
        // Resets both the displayed position and the player to 0 so the next tap starts from the
        // beginning, and frees the active slot if this message holds it.
        mp.setOnCompletionListener { completed ->
            playing.value = false
            positionMs.floatValue = 0f
            runCatching { completed.seekTo(0) }
            VoicePlayback.clearIf(messageId)
        }
        // Returning true tells MediaPlayer that the error is handled, so the completion listener
        // is not called as well. On the first error the cache entry is invalidated before the
        // restart.
        mp.setOnErrorListener { _, _, _ ->
            playing.value = false
            if (allowRemoteRetry && !retried) {
                retried = true
                loading.value = true
                error.value = false
                LocalMediaCache.invalidate(context, messageId, mediaUrl)
                scope.launch {
                    // The restart keeps whatever start request was still pending.
                    startMediaPlayerFallback(player, mediaPlayer, useMediaPlayer, loading, error, ready, prepared, pendingAutoPlay, playUrl, url, context, messageId, mediaUrl, durationMs, playing, scope, positionMs, autoPlay = pendingAutoPlay.value, allowRemoteRetry = false)
                }
            } else {
                error.value = true
                loading.value = false
                pendingAutoPlay.value = false
            }
            true
        }
        // bindSource resets the player first, so the same instance can be bound a second time to
        // url after src fails.
        val bound = bindSource(scope,mp, context, src)
        // When binding fails, useMediaPlayer goes back to false, so a later tap takes the
        // ExoPlayer path in preparePlayer instead of treating this unbound player as current.
        if (!bound) {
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
            return@withContext
        }
        // prepareAsync returns at once; the prepared or error listener above finishes the work.
        runCatching { mp.prepareAsync() }.onFailure {
            error.value = true
            loading.value = false
            pendingAutoPlay.value = false
        }
    }
}

/**
 * Returns true only after setDataSource succeeds; any exception, including one from reset, gives
 * false.
 */
private fun bindSource(scope: CoroutineScope, player: MediaPlayer, context: Context, src: String): Boolean = runCatching {
    player.reset()
    when {
        src.startsWith("file:") -> {
            // A file: URI is reduced to its path; if parsing yields no path, the raw string is
            // used.
            val path = Uri.parse(src).path ?: src
            player.setDataSource(path)
        }
        src.startsWith("content://") -> player.setDataSource(context, Uri.parse(src))
        src.startsWith("http://") || src.startsWith("https://") -> {
            val headers = HashMap<String, String>()
            runCatching {
                // The bearer header is added only when storage returns a non-blank token. A
                // failing token read is swallowed, so the request still goes out with only the
                // client header.
                val token = TokenStorage(context).peekAccessToken()?.takeIf { it.isNotBlank() }
                if (token != null) headers["Authorization"] = "Bearer $token"
            }
            headers["X-App-Client"] = "android"
            player.setDataSource(context, Uri.parse(src), headers)
        }
        else -> player.setDataSource(src)
    }
    true
}.getOrDefault(false)

/**
 * Builds the message's ExoPlayer once and wires its playback state, the rate retry, the switch to
 * the remote URL (WebM tried again as .m4a) and the MediaPlayer fallback.
 */
@androidx.media3.common.util.UnstableApi
internal fun ensurePlayer(
    context: Context,
    player: MutableState<ExoPlayer?>,
    playUrl: MutableState<String>,
    messageId: Long,
    ready: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    durationMs: MutableFloatState,
    prepared: MutableState<Boolean>,
    error: MutableState<Boolean>,
    pendingAutoPlay: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    positionMs: MutableFloatState,
    mediaUrl: String,
    url: String,
    scope: CoroutineScope,
    rateRetried: MutableState<Boolean>,
    playbackRate: MutableFloatState,
    autoRetried: MutableState<Boolean>,
    mediaPlayer: MutableState<MediaPlayer?>,
    useMediaPlayer: MutableState<Boolean>,
): ExoPlayer {
    // While a player exists it is returned as is, so the listener below is attached once per
    // player instance.
    val existing = player.value
    if (existing != null) return existing
    return ExoPlayerCache.buildPlayer(
        context = context,
        voiceOnly = true,
    ).apply {
        // Stored before the listener is attached, so any later call during this build sees the
        // same instance.
        player.value = this
        repeatMode = Player.REPEAT_MODE_OFF
        // Starts at the shared VoicePlayback rate, not at this bubble's playbackRate.
        applyVoiceSpeed(VoicePlayback.rate)
        // Only sets the item; preparePlayer decides whether to call prepare.
        setMediaItem(ExoPlayerCache.mediaItemForVoice(playUrl.value))
        addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // pendingAutoPlay is consumed here, so later READY events after a seek or
                    // rebuffer do not start playback again.
                    Player.STATE_READY -> {
                        val d = duration
                        if (d > 0) applyDuration(durationMs, d)
                        ready.value = true
                        loading.value = false
                        prepared.value = true
                        error.value = false
                        if (pendingAutoPlay.value) {
                            pendingAutoPlay.value = false
                            VoicePlayback.request(messageId)
                            playWhenReady = true
                            play()
                            playing.value = true
                        }
                    }
                    // Buffering shows the loading state only before the first READY; a rebuffer in
                    // mid-message leaves the button as it is.
                    Player.STATE_BUFFERING -> { if (!ready.value) loading.value = true }
                    // The displayed position resets to 0 and the player is paused; the player
                    // itself is not seeked here.
                    Player.STATE_ENDED -> {
                        pendingAutoPlay.value = false
                        playing.value = false
                        runCatching {
                            playWhenReady = false
                            pause()
                        }
                        positionMs.floatValue = 0f
                        VoicePlayback.clearIf(messageId)
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // A true value is accepted only while the player is not ended and playWhenReady is
                // set; false is always copied.
                if (isPlaying && playbackState == Player.STATE_ENDED) return
                if (isPlaying && !playWhenReady) return
                playing.value = isPlaying
            }

            // Recovery runs in stages. First, a non-1× rate is dropped to 1× and the same item is
            // prepared again. Next comes the remote URL, then an .m4a variant for WebM, and
            // finally the MediaPlayer fallback, or an error for WebM.
            override fun onPlayerError(err: PlaybackException) {
                if (!rateRetried.value && VoicePlayback.rate != 1f) {
                    rateRetried.value = true
                    // Reset in VoicePlayback as well as in this bubble, so bubbles created later
                    // also start at 1×.
                    VoicePlayback.resetToOne()
                    playbackRate.floatValue = 1f
                    applyVoiceSpeed(1f)
                    pendingAutoPlay.value = true
                    loading.value = true
                    error.value = false
                    runCatching {
                        setMediaItem(ExoPlayerCache.mediaItemForVoice(playUrl.value))
                        prepare()
                    }
                    return
                }
                // From this stage on, the cached local copy is invalidated before each further
                // attempt.
                LocalMediaCache.invalidate(context, messageId, mediaUrl)
                playing.value = false
                ready.value = false
                prepared.value = false
                if (!autoRetried.value) {
                    autoRetried.value = true
                    pendingAutoPlay.value = true
                    loading.value = true
                    error.value = false
                    // Switches the source to url, the remote address this function was given, and
                    // prepares again with the start pending.
                    playUrl.value = url
                    runCatching { stop() }
                    runCatching {
                        setMediaItem(ExoPlayerCache.mediaItemForVoice(url))
                        prepare()
                    }.onFailure {
                        if (voiceLooksWebm(mediaUrl, playUrl)) {
                            error.value = true
                            loading.value = false
                            pendingAutoPlay.value = false
                        } else {
                            scope.launch(block = MediaPlayerFallbackTask(player, mediaPlayer, useMediaPlayer, loading, error, ready, prepared, pendingAutoPlay, playUrl, url, context, messageId, mediaUrl, durationMs, playing, scope, positionMs))
                        }
                    }
                } else {
                    // WebM sources that fail are retried once as their .m4a counterpart.
                    if (voiceLooksWebm(mediaUrl, playUrl) &&
                        !playUrl.value.substringBefore('?').lowercase(Locale.ROOT).endsWith(".m4a")
                    ) {
                        // Example: "a/1.webm?x=1" becomes "a/1.m4a?x=1", and "a/1.WEBM" becomes
                        // "a/1.m4a". A URL without ".webm" stays unchanged, and the branch is
                        // skipped.
                        val m4aUrl = Regex("\\.webm(\\?|$)", RegexOption.IGNORE_CASE).replace(url, ".m4a$1")
                        if (m4aUrl != url) {
                            autoRetried.value = true
                            pendingAutoPlay.value = true
                            loading.value = true
                            error.value = false
                            playUrl.value = m4aUrl
                            runCatching { stop() }
                            runCatching {
                                setMediaItem(ExoPlayerCache.mediaItemForVoice(m4aUrl))
                                prepare()
                            }.onFailure {
                                error.value = true
                                loading.value = false
                                pendingAutoPlay.value = false
                            }
                            return
                        }
                    }
                    // Reached when an .m4a attempt was already made or could not be built.
                    if (voiceLooksWebm(mediaUrl, playUrl)) {
                        error.value = true
                        loading.value = false
                        pendingAutoPlay.value = false
                        playing.value = false
                    } else {
                        scope.launch(block = MediaPlayerFallbackTask(player, mediaPlayer, useMediaPlayer, loading, error, ready, prepared, pendingAutoPlay, playUrl, url, context, messageId, mediaUrl, durationMs, playing, scope, positionMs))
                    }
                }
            }
        })
    }
}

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
    // Case 1: the fallback MediaPlayer is prepared, ready and without error, so the call either
    // starts it or does nothing.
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
    // Case 2: an ExoPlayer load is in flight; a start request is only remembered, and the READY
    // listener acts on it.
    if (loading.value && !useMediaPlayer.value) {
        if (autoPlay) pendingAutoPlay.value = true
        return
    }
    // Case 3: the ExoPlayer is prepared and ready, so the call can start it directly.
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
    // Case 4: nothing usable yet, so loading starts. The pending flag set here is what the READY
    // or prepared listener later acts on.
    if (autoPlay) pendingAutoPlay.value = true
    error.value = false
    ready.value = false
    loading.value = true
    scope.launch {
        // For a remote source, a local copy is fetched first on the IO dispatcher; a null or blank
        // result keeps the remote URL.
        if (!resolvedUrl.value.startsWith("file:") &&
            !resolvedUrl.value.startsWith("content://")
        ) {
            val local = withContext(Dispatchers.IO) {
                LocalMediaCache.ensureDownloaded(context, messageId, mediaUrl)
            }
            // When the source switches to the downloaded file, prepared and ready are cleared, and
            // the URI check below replaces the player's item.
            if (!local.isNullOrBlank() && local != resolvedUrl.value) {
                resolvedUrl.value = local
                prepared.value = false
                ready.value = false
            }
        }
        // Computed before ensurePlayer, so the failure branch decides on the same source that was
        // tried.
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
            // Example: a player just built by ensurePlayer already holds playUrl's item and is
            // IDLE, so prepare runs. If the source changed, the item is replaced and prepared. An
            // already ready player with autoPlay is started directly.
            val currentUri = exoPlayer.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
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
                // The start request carries into the fallback if it came from this call or was
                // still pending.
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

/**
 * Handles a play-button tap in this order: recovery after an error, then loading a deferred
 * message, then starting or queuing while not ready, and finally pause or play. Arguments arrive
 * by position from the bubble: loadedState holds prepared, preparedState holds ready, endedState
 * holds useMediaPlayer, progressState and levelState hold position and duration, and
 * preparingState holds loading. seekingState, seekFractionState and retriedState hold rateRetried,
 * playbackRate and autoRetried.
 */
internal fun toggle(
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
        // Both players are released and cleared, so ensurePlayer builds a fresh ExoPlayer. The
        // cache entry is invalidated, the source goes back to originalUrl, and endedState
        // (useMediaPlayer) is set to false, so the ExoPlayer path is tried first.
        setErrorFlag(errorState, false)
        setLoadedFlag(loadedState, false)
        setPreparedFlag(preparedState, false)
        setEndedFlag(endedState, false)
        runCatching { currentExoPlayer(exoPlayerState)?.release() }
        setExoPlayer(exoPlayerState, null)
        runCatching { currentMediaPlayer(mediaPlayerState)?.release() }
        setMediaPlayer(mediaPlayerState, null)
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
    // A deferred message that has not been prepared asks the caller to load it and starts
    // preparation with autoplay.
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
    // This tests the ready flag and then the loading flag: with no load running, preparation
    // starts; otherwise the tap only queues a start.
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
    // Pauses whichever player exists and releases the active slot only if this message holds it.
    if (isPlayingFlag(playingState)) {
        runCatching {
            currentExoPlayer(exoPlayerState)?.playWhenReady = false
            currentExoPlayer(exoPlayerState)?.pause()
        }
        runCatching { currentMediaPlayer(mediaPlayerState)?.pause() }
        setPlayingFlag(playingState, false)
        VoicePlayback.clearIf(messageId)
    } else {
        // startPlayback receives the same holders in the order preparePlayer passes them.
        startPlayback(
            messageId, endedState, mediaPlayerState, progressState, levelState, playingState,
            errorState, context, url, originalUrl, scope, sourceState, exoPlayerState,
            preparingState, preparedState, loadedState, playWhenPreparedState, durationHintMs,
        )
    }
}

// Reads and writes of the bubble's flags and players, as toggle calls them.
private fun isErrorFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setErrorFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isLoadedFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setLoadedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPreparedFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setPreparedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setEndedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPreparingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setPlayWhenPreparedFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isPlayingFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setPlayingFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun currentExoPlayer(state: MutableState<ExoPlayer?>): ExoPlayer? = state.value
private fun currentMediaPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value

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

/**
 * Example with i = 0: sin(0.41) ≈ 0.399, so timbre ≈ (1.399/2)·0.65 + 0.35 ≈ 0.80. Jitter lies in
 * [0.16, 1), so that bar lies between about 0.13 and 0.80. Over all bars, values run from about
 * 0.056 to just under 1, and the canvas raises anything under 0.12.
 */
private fun voiceTimbreBars(
    messageId: Long,
    count: Int = 36,
): List<Float> {
    // java.util.Random with a seed derived from messageId gives the same sequence for the same id,
    // and List fills indices in order, so each bar gets the same value every time.
    val rnd = Random(messageId * 1_103_515_245L + 12_345L)
    return List(count) { i ->
        val timbre = (sin((i + 1) * 0.41f) + 1f) / 2f * 0.65f + 0.35f
        val jitter = rnd.nextFloat() * 0.84f + 0.16f
        jitter * timbre
    }
}

/**
 * Example: 125000 ms gives 125 s, shown as "2:05". 59999 ms gives "0:59" because seconds are
 * truncated, and negative input gives "0:00". Minutes are not wrapped into hours, so 3725000 ms
 * gives "62:05".
 */
private fun formatMs(ms: Long): String {
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val min = totalSec / 60
    val sec = totalSec % 60
    return "%d:%02d".format(min, sec)
}

/** Тело голосового сообщения: подпись и скрытая длительность в секундах. */
fun encodeVoiceBody(durationMs: Long): String {
    // A non-positive duration gives the plain label with no hidden part, which
    // parseVoiceDurationMs reads as 0.
    if (durationMs <= 0L) return "Голосовое"
    val sec = durationMs / 1000.0
    // A zero-width space separates the label from "d=<seconds>". Locale.US keeps the dot decimal
    // separator that the parser's regex expects. Example: 12340 ms gives 12.34 s, written as
    // "d=12.3".
    return "Голосовое\u200Bd=%.1f".format(Locale.US, sec)
}

/** Миллисекунды из тела сообщения (скрытая длительность), иначе 0. */
fun parseVoiceDurationMs(body: String?): Long {
    if (body.isNullOrBlank()) return 0L
    // The marker may appear anywhere in the body, with an integer or a decimal number of seconds;
    // "d=7" is accepted as 7 s.
    val m = Regex("\\u200Bd=(\\d+(?:\\.\\d+)?)").find(body) ?: return 0L
    val sec = m.groupValues[1].toDoubleOrNull() ?: return 0L
    // Values of 0 or less, or of 86400 s or more, give 0. Example: "d=12.3" passes and gives 12300
    // ms.
    if (sec <= 0.0 || sec >= 86400.0) return 0L
    // A tiny positive value such as 0.0004 s truncates to 0 ms and is raised to 1, so a present
    // marker never reads as unknown.
    return (sec * 1000.0).toLong().coerceAtLeast(1L)
}

/** Длительность аудио (мс) по URL или файлу, иначе 0. */
fun probeDurationMs(url: String): Long {
    val r = MediaMetadataRetriever()
    return try {
        when {
            url.startsWith("file:") -> {
                // java.net.URI decodes percent escapes in the path. If parsing fails, the "file:"
                // prefixes are stripped from the raw string instead.
                val path = runCatching { URI(url).path }.getOrNull()
                    ?: url.removePrefix("file://").removePrefix("file:/")
                // This early return still runs the finally block, so the retriever is released.
                if (path.isBlank()) return 0L
                r.setDataSource(path)
            }
            // Remote URLs use the overload that takes request headers, here with an empty map.
            url.startsWith("http://") || url.startsWith("https://") ->
                r.setDataSource(url, HashMap())
            else -> r.setDataSource(url)
        }
        // Missing or non-numeric duration metadata gives 0.
        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?: 0L
    } catch (_: Exception) {
        // Any Exception from setDataSource or extractMetadata gives 0. The release in finally is
        // wrapped so that a failing release does not replace this result.
        0L
    } finally {
        runCatching { r.release() }
    }
}
