/*
 * Shows a white volume icon: the crossed-out speaker when muted is true, otherwise the speaker
 * with sound. The content description stays the same fixed string in both states.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MuteIconContent(
    private val muted: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
            contentDescription = "Звук",
            tint = Color.White
        )
    }
}
