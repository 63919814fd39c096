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

/**
 * Voice message bubble: play/pause button, seekable waveform, position/duration labels
 * and a playback-rate chip.
 */
@Composable
fun VoiceMessagePlayer(
    messageId: Long,
    mediaUrl: String,
    textColor: Color,
    accent: Color,
    deferLoad: Boolean = false,
    onRequestLoad: (() -> Unit)? = null,
    knownDurationMs: Long = 0L
) {
    // When resolveMediaUrl gives null, the composable returns before creating any state and draws
    // nothing.
    val resolved = resolveMediaUrl(mediaUrl) ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A copy held by LocalMediaCache for this message is preferred over the resolved URL. warm
    // runs first so the cache is set up before resolve is asked.
    val playUrl = remember(messageId, resolved, mediaUrl) {
        LocalMediaCache.warm(context)
        mutableStateOf(LocalMediaCache.resolve(messageId, mediaUrl) ?: resolved)
    }
    val playing = remember(messageId) { mutableStateOf(false) }
    val ready = remember(messageId) { mutableStateOf(false) }
    val loading = remember(messageId) { mutableStateOf(false) }
    val prepared = remember(messageId) { mutableStateOf(false) }
    val pendingAutoPlay = remember(messageId) { mutableStateOf(false) }
    val positionMs = remember(messageId) { mutableFloatStateOf(0f) }
    val durationMs = remember(messageId) {
        mutableFloatStateOf(knownDurationMs.coerceAtLeast(0L).toFloat())
    }
    val seeking = remember(messageId) { mutableStateOf(false) }
    val error = remember(messageId) { mutableStateOf(false) }
    val autoRetried = remember(messageId) { mutableStateOf(false) }
    val rateRetried = remember(messageId) { mutableStateOf(false) }
    val activeId by VoicePlayback.activeIdState
    // Not keyed by message: the rate is seeded from the shared VoicePlayback.rate, so every bubble
    // starts at the same speed.
    val playbackRate = remember { mutableFloatStateOf(VoicePlayback.rate) }
    val player = remember(messageId) { mutableStateOf<ExoPlayer?>(null) }
    val mediaPlayer = remember(messageId) { mutableStateOf<MediaPlayer?>(null) }
    val useMediaPlayer = remember(messageId) { mutableStateOf(false) }

    // Local files and content URIs are probed for their duration when it is not known yet.
    LaunchedEffect(messageId, playUrl.value, knownDurationMs) {
        // A known duration fills in only when no duration has been set yet.
        if (knownDurationMs > 0L && durationMs.floatValue <= 0f) durationMs.floatValue = knownDurationMs.toFloat()
        // Probing is skipped when the duration is already known or loading is deferred.
        if (durationMs.floatValue > 0f || deferLoad) return@LaunchedEffect
        // Only local files and content URIs are probed; remote URLs wait for the player.
        if (!playUrl.value.startsWith("file:") && !playUrl.value.startsWith("content://")) return@LaunchedEffect
        // Probing runs on the IO dispatcher to keep file access off the main thread.
        val ms = withContext(Dispatchers.IO) { probeDuration(playUrl.value) }
        if (ms > 0L) durationMs.floatValue = ms.toFloat()
    }

    // Keyed on messageId, so a different message disposes the previous players before this one
    // takes over.
    DisposableEffect(messageId) {
        loading.value = false
        onDispose {
            disposeVoicePlayer(messageId, context, mediaUrl, player, mediaPlayer, playUrl)
        }
    }

    // Stop this player when another message becomes active.
    LaunchedEffect(activeId) {
        // Only a player that is playing is paused. Both players are paused because either one may
        // be in use, and a failure from a released player is ignored.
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

    // Polls about every 80 ms while playing and ready. The effect restarts when either flag or the
    // player kind changes, and the loop ends once either flag drops.
    LaunchedEffect(playing.value, ready.value, useMediaPlayer.value) {
        while (playing.value && ready.value) {
            // While a drag is seeking, polling is skipped so the player's position does not
            // overwrite the dragged one.
            if (!seeking.value) {
                positionMs.floatValue = if (useMediaPlayer.value) {
                    try { mediaPlayer.value?.currentPosition?.toFloat() ?: positionMs.floatValue }
                    catch (_: Throwable) { positionMs.floatValue }
                } else {
                    try { player.value?.currentPosition?.toFloat() ?: positionMs.floatValue }
                    catch (_: Throwable) { positionMs.floatValue }
                }
                // Both players report a non-positive duration while it is still unknown, so only a
                // positive value replaces the current one.
                val actualMs = if (useMediaPlayer.value) mediaPlayer.value?.duration?.toLong() ?: 0L
                else player.value?.duration ?: 0L
                if (actualMs > 0L) applyDuration(durationMs, actualMs)
            }
            delay(80)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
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
                loading = loading.value && !playing.value,
                contentDescription = when {
                    // Playing takes precedence over loading, and loading over error, when choosing
                    // the spoken label.
                    playing.value -> "Пауза"
                    loading.value -> "Загрузка"
                    error.value -> "Повторить"
                    else -> "Слушать"
                }
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                val bars = remember(messageId) { voiceTimbreBars(messageId) }
                // Progress stays at 0 until a duration is known, which avoids dividing by zero.
                val progress = if (durationMs.floatValue > 0f) {
                    (positionMs.floatValue / durationMs.floatValue).coerceIn(0f, 1f)
                } else {
                    0f
                }
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(28.dp)
                        .pointerInput(durationMs.floatValue, messageId, "tap") {
                            // Seeks to the tapped point; works while paused and keeps playing if it was playing.
                            fun seekX(x: Float) {
                                val p = player.value
                                // Duration fallback order: the state value, then the ExoPlayer's
                                // duration, then knownDurationMs. A fallback is written back into
                                // the state so later taps use it directly.
                                val total = when {
                                    durationMs.floatValue > 0f -> durationMs.floatValue
                                    p != null && p.duration > 0L -> p.duration.toFloat().also { durationMs.floatValue = it }
                                    knownDurationMs > 0L -> knownDurationMs.toFloat().also { durationMs.floatValue = it }
                                    else -> 0f
                                }
                                if (total <= 0f) return
                                // The x position is mapped to a time. For example, a 300 px width,
                                // a tap at x = 150 and a total of 8000 ms give 4000 ms.
                                // coerceAtLeast(1) keeps a zero width from dividing by zero.
                                val target = ((x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) * total)
                                    .toLong()
                                    .coerceIn(0L, total.toLong())
                                positionMs.floatValue = target.toFloat()
                                // Without an ExoPlayer, only the displayed position moves.
                                if (p == null) return
                                try {
                                    // Playback is paused around the seek and then resumed.
                                    // VoicePlayback.request marks this message as active, which
                                    // makes other players stop.
                                    val wasPlaying = p.isPlaying || p.playWhenReady
                                    if (wasPlaying) {
                                        p.playWhenReady = false
                                        p.pause()
                                    }
                                    p.seekTo(target)
                                    if (wasPlaying) {
                                        VoicePlayback.request(messageId)
                                        p.playWhenReady = true
                                        p.play()
                                        playing.value = true
                                    } else {
                                        playing.value = false
                                    }
                                } catch (_: Throwable) {
                                }
                            }
                            detectTapGestures(onTap = { offset -> seekX(offset.x) })
                        }
                        .pointerInput(durationMs.floatValue, messageId, knownDurationMs, "drag") {
                            // The playing state is captured when the drag starts, because
                            // onDragEnd needs it to decide whether to resume.
                            var wasPlaying = false
                            // Moves the position while dragging; the player only seeks.
                            fun seekX(x: Float) {
                                val p = player.value
                                val total = when {
                                    durationMs.floatValue > 0f -> durationMs.floatValue
                                    p != null && p.duration > 0L -> p.duration.toFloat().also { durationMs.floatValue = it }
                                    knownDurationMs > 0L -> knownDurationMs.toFloat().also { durationMs.floatValue = it }
                                    else -> 0f
                                }
                                if (total <= 0f) return
                                val target = ((x / size.width.coerceAtLeast(1)).coerceIn(0f, 1f) * total)
                                    .toLong()
                                    .coerceIn(0L, total.toLong())
                                positionMs.floatValue = target.toFloat()
                                if (p == null) return
                                try {
                                    p.seekTo(target)
                                } catch (_: Throwable) {
                                }
                            }
                            detectHorizontalDragGestures(
                                onDragStart = { offset ->
                                    seeking.value = true
                                    wasPlaying = playing.value
                                    seekX(offset.x)
                                },
                                onDragEnd = {
                                    seeking.value = false
                                    if (wasPlaying) {
                                        // Playback resumes only if it was playing when the drag
                                        // began. A cancelled drag never resumes.
                                        VoicePlayback.request(messageId)
                                        player.value?.play()
                                        playing.value = true
                                    }
                                    wasPlaying = false
                                },
                                onDragCancel = {
                                    wasPlaying = false
                                    seeking.value = false
                                },
                                onHorizontalDrag = { change, _ ->
                                    seekX(change.position.x)
                                }
                            )
                        }
                ) {
                    if (bars.isEmpty()) return@Canvas
                    val gap = 2.dp.toPx()
                    // The width left after the gaps is split evenly between the bars. For example,
                    // 40 bars in 300 px with 5 px gaps give (300 − 39·5) / 40 ≈ 2.6 px, and a bar
                    // is never narrower than 1.6 px.
                    val barWidth = ((size.width - gap * (bars.lastIndex)) / bars.size).coerceAtLeast(1.6f)
                    // For example, a progress of 0.5 with 40 bars fills 20 bars.
                    val activeCount = (progress * bars.size).toInt()
                    // The live bar is the one the playhead is on, and it exists only while
                    // playing. A value of -1 means no bar ripples.
                    val liveBar = if (playing.value) activeCount.coerceIn(0, bars.lastIndex) else -1
                    bars.forEachIndexed { index, amp0 ->
                        val ripple = if (index == liveBar) {
                            (sin(positionMs.floatValue / 70f) * 0.12f)
                        } else {
                            0f
                        }
                        // The ripple shifts the amplitude by up to ±0.12. The result is clamped so
                        // a bar never falls below 12% of the height or exceeds the full height.
                        val amp = (amp0 + ripple).coerceIn(0.12f, 1f)
                        // Bars are at least 3 dp tall so quiet bars stay visible.
                        val barHeight = (size.height * amp).coerceAtLeast(3.dp.toPx())
                        val x = index * (barWidth + gap)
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
                    val status = when {
                        error.value -> "Ошибка — нажмите ещё раз"
                        loading.value -> "Загрузка…"
                        // A deferred message that has not been prepared shows a generic label
                        // instead of 0:00.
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
                    val rateLabel = when {
                        // The rate is compared exactly with 1.5f. Any value of 2 or above reads as
                        // 2×, and every other value reads as 1×.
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
                                // at once to an existing ExoPlayer, and other bubbles read it when
                                // they are created.
                                val cycleRate = VoicePlayback.cycleRate()
                                playbackRate.floatValue = cycleRate
                                player.value?.let { applyRate(it, cycleRate) }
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
