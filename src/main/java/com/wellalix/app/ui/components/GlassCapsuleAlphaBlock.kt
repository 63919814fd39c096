/*
 * Sets the layer's alpha from the sheet's current drag offset, which is read each time the block
 * runs.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class GlassCapsuleAlphaBlock(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float
) : (GraphicsLayerScope) -> Unit {

    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Fades the sheet by up to 35% as it is dragged down.
        val progress = (offsetY.value / (dismissPx * 2f)).coerceIn(0f, 1f)
        // Example: with dismissPx 100, an offset of 100 gives progress 0.5 and alpha 0.825; from
        // an offset of 200 upward, alpha stays at 0.65.
        graphicsLayer.alpha = 1f - (progress * 0.35f)
    }

}
