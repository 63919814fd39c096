/*
 * Seeks to a clamped 0..1 fraction of the duration; for example, 0.25 of 60000 ms seeks to 15000.
 * It does nothing when the duration is not positive.
 */
package com.wellalix.app.ui.clips

import androidx.media3.exoplayer.ExoPlayer

internal class ClipYoutubeSeekAction(
    private val exoPlayer: ExoPlayer,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        val d = exoPlayer.duration
        if (d > 0) exoPlayer.seekTo((f.coerceIn(0f, 1f) * d).toLong())
    }
}
