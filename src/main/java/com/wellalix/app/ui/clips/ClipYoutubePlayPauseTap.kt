/*
 * Toggles ExoPlayer between playing and paused on a tap, wherever it lands. It mirrors the new
 * paused state into both Compose states and reports it to the optional callback.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.media3.exoplayer.ExoPlayer

internal class ClipYoutubePlayPauseTap(
  private val exoPlayer: ExoPlayer,
  private val interactCb: State<((Boolean) -> Unit)?>,
  private val pausedUi: MutableState<Boolean>,
  private val tapFlashPaused: MutableState<Boolean>,
) : (Offset) -> Unit {
  override fun invoke(offset: Offset) {
    // The branch follows the player's live isPlaying, not pausedUi, so the two states are
    // overwritten to match the player.
    val p = exoPlayer.isPlaying
    if (p) {
      exoPlayer.pause()
      pausedUi.value = true
      tapFlashPaused.value = true
      // The callback is read from State on each tap, so a replaced lambda takes effect.
      interactCb.value?.invoke(true)
    } else {
      exoPlayer.play()
      pausedUi.value = false
      tapFlashPaused.value = false
      interactCb.value?.invoke(false)
    }
  }
}
