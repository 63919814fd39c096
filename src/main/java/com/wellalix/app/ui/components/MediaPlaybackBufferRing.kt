package com.wellalix.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Centred ring over a video while it buffers; the arc shows how much of the stream is loaded
 * (0..1). Hidden once playback no longer waits for data.
 */
@Composable
internal fun MediaPlaybackBufferRing(isBuffering: Boolean, bufferedFraction: Float, size: Dp) {
    if (!isBuffering) return
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(
            progress = { bufferedFraction.coerceIn(0f, 1f) },
            modifier = Modifier.size(size),
            color = QChatBrand.Primary,
            trackColor = Color.White.copy(alpha = 0.2f),
        )
    }
}
