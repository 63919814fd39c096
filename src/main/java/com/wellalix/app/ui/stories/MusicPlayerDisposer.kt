/*
 * Cleans up after a Compose effect that owns the music ExoPlayer: it releases any current player,
 * then clears the state.
 */
package com.wellalix.app.ui.stories

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class MusicPlayerDisposer(
    private val musicExo: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        musicExo.value?.release()
        musicExo.value = null
    }
}
