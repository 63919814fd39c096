/*
 * Interprets one pointer gesture on a round video note, from first down to release, inside a
 * pointer-input scope. Selection mode short-circuits to a single select tap. Otherwise a timed
 * wait races the long-press deadline against pointer movement. Movement past the touch slop that
 * is mostly horizontal, starts outside ringInner and has a ready player switches to a scrub loop,
 * which seeks through seekToRatio and restores playback in a finally block. A plain release
 * becomes a double tap, an expand or a toggle call, and lastCenterTapAt is shared across gestures
 * so a double tap can be detected.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.hypot

/**
 * В режиме выбора нажатие → onSelectTap.
 * Одно нажатие → развернуть в плеер (onExpand) или пауза/воспроизведение.
 * Двойной тап → onDoubleTap. Удержание → onLongPress.
 * Перемотка — горизонтальное движение пальца, зажатого на кольце прогресса (дальше ringInner от центра).
 */
internal suspend fun AwaitPointerEventScope.videoNoteTapGesture(
    selectionMode: Boolean,
    onSelectTap: (() -> Unit)?,
    sizePx: Float,
    ringInner: Float,
    longPressMs: Long,
    haptic: HapticFeedback,
    onLongPress: (() -> Unit)?,
    touchSlop: Float,
    onDoubleTap: (() -> Unit)?,
    onExpand: (() -> Unit)?,
    exo: MutableState<ExoPlayer?>,
    ready: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    scrubbing: MutableState<Boolean>,
    localFile: MutableState<Boolean>,
    progress: MutableFloatState,
    ended: MutableState<Boolean>,
    positionMs: MutableState<Long>,
    durationMs: MutableState<Long>,
    pendingPlay: MutableState<Boolean>,
    lastCenterTapAt: MutableState<Long>,
    context: Context,
    messageId: Long,
    remoteForCache: String,
    playUrl: String,
    scope: CoroutineScope,
    error: MutableState<Boolean>,
    buffering: MutableState<Boolean>,
    autoRetried: MutableState<Boolean>,
    activeUrl: MutableState<String>,
    bufferProgress: MutableFloatState,
    autoPlay: Boolean,
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    if (selectionMode) {
        val up = waitForUpOrCancellation()
        if (up != null) {
            up.consume()
            onSelectTap?.invoke()
        }
        return
    }
    val downPos = down.position
    // Distance from the square's centre, for example sizePx 200 and a touch at (190, 100) gives
    // 90, which lies on the ring if ringInner is 80.
    val dist = hypot(
        (downPos.x - sizePx / 2f).toDouble(),
        (downPos.y - sizePx / 2f).toDouble(),
    ).toFloat()
    val p = exo.value
    val canSeekFromRing = dist > ringInner && ready.value && p != null
    // Either the player's own state or the playing flag counts, so resume-after-scrub works even
    // when the two disagree.
    val wasPlayingOnDown = (p != null && p.isPlaying) || playing.value
    val longPressDeadline = SystemClock.uptimeMillis() + longPressMs
    var released = false
    var scrubbed = false
    val tapSlop = touchSlop
    while (true) {
        // The remaining time is clamped to at least 1 ms so the timeout is never zero or negative.
        // For example, with 500 ms and 480 ms elapsed it waits 20 ms.
        val remain = (longPressDeadline - SystemClock.uptimeMillis()).coerceAtLeast(1)
        val event = withTimeoutOrNull(remain) { awaitPointerEvent() }
        // A null event means the deadline passed with the finger still down and within slop, so it
        // is treated as a long press and the matching up is swallowed.
        if (event == null) {
            down.consume()
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onLongPress?.invoke()
            waitForUpOrCancellation()?.consume()
            break
        }
        val change = event.changes.firstOrNull() ?: break
        val dx = change.position.x - downPos.x
        val dy = change.position.y - downPos.y
        val move = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (!change.pressed) {
            change.consume()
            released = true
            break
        }
        // Jitter within the slop keeps waiting, so the long-press timer continues to run.
        if (move <= tapSlop) {
            continue
        }
        // Сдвиг за пределы порога: горизонтальное движение с кольца — перемотка
        if (abs(dy) <= abs(dx) && canSeekFromRing) {
            scrubbing.value = true
            if (wasPlayingOnDown) {
                p?.playWhenReady = false
                p?.pause()
            }
            seekToRatio(
                exo,
                progress,
                ended,
                positionMs,
                durationMs,
                ratioFromOffset(change.position, sizePx),
                localFile.value,
            )
            // Uses wall-clock time here, unlike the uptime clock used for the long-press deadline.
            var lastMediaSeekWallMs = System.currentTimeMillis()
            val seekMinIntervalMs = 32L
            change.consume()
            scrubbed = true
            try {
                while (true) {
                    val ev = awaitPointerEvent()
                    val ptr = ev.changes.firstOrNull() ?: break
                    if (!ptr.pressed) {
                        ptr.consume()
                        break
                    }
                    val r = ratioFromOffset(ptr.position, sizePx)
                    val nowSeek = System.currentTimeMillis()
                    // For local files, the call passing true is made at most once per 32 ms and
                    // the rest pass false. Non-local files always pass false until the final seek.
                    if (localFile.value && nowSeek - lastMediaSeekWallMs >= seekMinIntervalMs) {
                        seekToRatio(exo, progress, ended, positionMs, durationMs, r, true)
                        lastMediaSeekWallMs = nowSeek
                    } else {
                        seekToRatio(exo, progress, ended, positionMs, durationMs, r, false)
                    }
                    ptr.consume()
                }
            } finally {
                // Runs on release and on cancellation alike. It commits the last progress value
                // with true, clears scrubbing and resumes only if playback was active at
                // touch-down.
                seekToRatio(exo, progress, ended, positionMs, durationMs, progress.floatValue, true)
                scrubbing.value = false
                if (wasPlayingOnDown) {
                    pendingPlay.value = true
                    p?.playWhenReady = true
                    p?.play()
                }
            }
        }
        // Any move past the slop ends the loop, so a diagonal or vertical drag, or one from the
        // centre, produces no tap at all.
        break
    }
    if (released && !scrubbed) {
        val now = System.currentTimeMillis()
        // A second tap within 320 ms of the previous one counts as a double tap, for example at
        // 1000 and then 1250. Resetting to 0 stops a third tap from pairing again.
        if (onDoubleTap != null && now - lastCenterTapAt.value < 320L) {
            lastCenterTapAt.value = 0L
            onDoubleTap.invoke()
        } else {
            lastCenterTapAt.value = now
            if (onExpand != null) {
                onExpand.invoke()
            } else {
                toggle(
                    context,
                    messageId,
                    remoteForCache,
                    playUrl,
                    scope,
                    error,
                    ready,
                    buffering,
                    ended,
                    autoRetried,
                    activeUrl,
                    localFile,
                    bufferProgress,
                    exo,
                    autoPlay,
                    pendingPlay,
                    playing,
                    durationMs,
                    positionMs,
                    scrubbing,
                    progress,
                )
            }
        }
    }
}
