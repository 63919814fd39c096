/*
 * Handles each movement of a seek drag by consuming the pointer change and seeking to the
 * pointer's current x position through seekPlayback, with the same duration and player states as
 * the other seek handlers.
 */
package com.wellalix.app.ui.components

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class SeekDragMoveHandler(
    private val knownDurationMs: Long,
    private val scope: PointerInputScope,
    private val playerState: MutableState<ExoPlayer?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val durationMs: MutableFloatState,
    private val positionMs: MutableFloatState
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Consuming the change stops other pointer handlers in the hierarchy from also acting on
        // this movement.
        change.consume()
        // Uses the pointer's absolute x, not dragAmount, so each move seeks to where the finger is
        // now instead of adding up deltas.
        seekPlayback(
            knownDurationMs,
            scope,
            playerState,
            mediaPlayer,
            durationMs,
            positionMs,
            change.position.x
        )
    }
}
