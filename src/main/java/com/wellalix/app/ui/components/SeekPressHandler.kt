/*
 * Handles a single tap on the seek bar. It raises seeking, seeks to the tapped x through the
 * seekPlayback overload that also takes messageId and playing, and then lowers seeking again.
 */
package com.wellalix.app.ui.components

import android.media.MediaPlayer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer

internal class SeekPressHandler(
    private val seeking: MutableState<Boolean>,
    private val knownDurationMs: Long,
    private val scope: PointerInputScope,
    private val playerState: MutableState<ExoPlayer?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
    private val durationMs: MutableFloatState,
    private val positionMs: MutableFloatState,
    private val messageId: Long,
    private val playing: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // seeking stays true only while the synchronous seekPlayback call runs. Unlike the drag
        // start handler, this handler does not pause anything or set resumeAfterDrag.
        seeking.value = true
        seekPlayback(
            knownDurationMs,
            scope,
            playerState,
            mediaPlayer,
            durationMs,
            positionMs,
            messageId,
            playing,
            offset.x
        )
        seeking.value = false
    }
}
