/*
 * Starts a seek drag by raising the seeking flag, pausing the ExoPlayer if it was playing, and
 * seeking to the touch-down x. The recorded resumeAfterDrag value is what the drag-end handler
 * later reads to decide whether to resume.
 */
package com.wellalix.app.ui.components

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

internal class SeekDragStartHandler(
    private val resumeAfterDrag: Ref.BooleanRef,
    private val scope: PointerInputScope,
    private val seeking: MutableState<Boolean>,
    private val playerState: MutableState<ExoPlayer?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val playing: MutableState<Boolean>,
    private val knownDurationMs: Long,
    private val durationMs: MutableFloatState,
    private val positionMs: MutableFloatState
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        seeking.value = true
        // True if the ExoPlayer is playing or set to play when ready. With no ExoPlayer the let
        // yields null, and null == true is false.
        resumeAfterDrag.element = playerState.value?.let { it.isPlaying || it.playWhenReady } == true
        if (resumeAfterDrag.element) {
            playerState.value?.let { player ->
                runCatching {
                    player.playWhenReady = false
                    player.pause()
                }
            }
            // Set even if pausing threw, so the UI shows paused for the whole drag.
            playing.value = false
        }
        // Seeks right away so the position jumps to where the drag began before any move event
        // arrives.
        seekPlayback(
            knownDurationMs,
            scope,
            playerState,
            mediaPlayer,
            durationMs,
            positionMs,
            offset.x
        )
    }
}
