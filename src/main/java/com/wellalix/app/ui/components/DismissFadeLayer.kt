/*
 * Maps a vertical Animatable offset to graphics-layer alpha, computed inside the layer lambda this
 * class implements.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

private class DismissFadeLayer(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layerScope: GraphicsLayerScope) {
        // Fades down to 60% opacity over twice the dismiss distance.
        val tRaw = (offsetY.value / (dismissPx * 2f)).coerceIn(0f, 1f)
        layerScope.alpha = 1f - tRaw * 0.4f
    }
}
