/*
 * Draws a white speaker icon as a composable lambda, showing the crossed-out speaker when the
 * muted flag given at construction is true.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ClipMuteIcon(private val muted: Boolean) : @Composable() (() -> Unit) {
    @Composable
    override fun invoke(): Unit {
        Icon(if (muted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp, contentDescription = "Звук", tint = Color.White)
    }
}
