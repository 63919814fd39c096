/*
 * Ends a seek: clears the flag and moves the player to the stored position.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SeekFinished(
    private val player: ExoPlayer?,
    private val seeking: MutableState<Boolean>,
    private val positionSec: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        seeking.value = false
        // Seconds become milliseconds, so 12.5 becomes 12500; a null player skips the seek.
        player?.seekTo((positionSec.floatValue * 1000).toLong())
    }
}
