/*
 * Tap handler that seeks the player by ten seconds, sets a signed seconds value for the flash
 * overlay and notifies the interaction callback. The play or pause state is left as it was.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// A tap in the left 40% of the player seeks back 10 s, elsewhere forward 10 s (YouTube clips only).
internal class ClipYoutubeSeekTap(
  private val isYt: Boolean,
  private val scope: PointerInputScope,
  private val exoPlayer: ExoPlayer,
  private val interactCb: State<((Boolean) -> Unit)?>,
  private val seekFlashSec: MutableState<Int>,
  private val pausedUi: MutableState<Boolean>,
) : (Offset) -> Unit {
  override fun invoke(offset: Offset) {
    // On non-YouTube clips the tap does nothing: no seek, no flash, no callback.
    if (!isYt) return
    val x = offset.x
    val w = scope.size.width.toFloat()
    // With a width of 1080 px, taps at x below 432 count as back.
    val back = x < w * 0.4f
    val delta = if (back) -10_000L else 10_000L
    val extra = if (back) -10 else 10
    // Going back from 5000 ms gives -5000, which is clamped to 0.
    val np = (exoPlayer.currentPosition + delta).coerceAtLeast(0L)
    val dur = exoPlayer.duration
    // Going forward from 95000 with a duration of 100000 is clamped to 100000. When the duration
    // is unknown or non-positive, only the lower bound applies.
    exoPlayer.seekTo(if (dur > 0L) np.coerceAtMost(dur) else np)
    seekFlashSec.value = extra
    // Seeking keeps the play state, so the current paused flag is passed on unchanged.
    interactCb.value?.invoke(pausedUi.value)
  }
}
