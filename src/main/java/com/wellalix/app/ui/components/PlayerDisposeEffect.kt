/*
 * Builds a DisposableEffect body that releases the given player when the effect is disposed.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.media3.exoplayer.ExoPlayer

private fun PlayerDisposeEffect(player: ExoPlayer): DisposableEffectScope.() -> DisposableEffectResult = {
    onDispose { player.release() }
}
