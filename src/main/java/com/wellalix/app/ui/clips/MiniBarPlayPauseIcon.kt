/*
 * Draws a play or pause icon in the brand accent color, chosen from the playback state reported by
 * EntertainmentMediaService.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.wellalix.app.entertainment.EntertainmentMediaService
import com.wellalix.app.ui.theme.brandAccent

internal object MiniBarPlayPauseIcon {

    @Composable
    fun invoke() {
        // Shows Pause while isPlaying() returns true and PlayArrow otherwise; the check runs
        // during composition, so the icon changes only when this composable recomposes.
        Icon(if (EntertainmentMediaService.isPlaying()) Icons.Filled.Pause else Icons.Filled.PlayArrow, null, tint = brandAccent)
    }
}
