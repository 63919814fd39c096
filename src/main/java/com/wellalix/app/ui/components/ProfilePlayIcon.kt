/*
 * White icon that shows Pause while playing and PlayArrow otherwise, with a matching Russian
 * content description.
 */
package com.wellalix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
private fun ProfilePlayIcon(playing: MutableState<Boolean>) {
    // Reading playing.value here makes the icon recompose when the flag changes.
    Icon(
        if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        if (playing.value) "Пауза" else "Воспроизвести",
        tint = Color.White,
    )
}
