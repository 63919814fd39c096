/*
 * Fades a graphics layer as the vertical dismiss drag grows, reading the shared dismissY on each
 * layer pass.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Hoisted: atenúa la capa según el avance del arrastre. */
internal class DismissAlpha(
    private val dismissY: Animatable<Float, AnimationVector1D>,
    private val dismissPx: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Alpha drops by at most 35%; when dismissY equals dismissPx the ratio is 0.5, so alpha is
        // 1 − 0.175 = 0.825.
        graphicsLayer.alpha =
            (1f - (dismissY.value / (dismissPx * 2f)).coerceIn(0f, 1f) * 0.35f).finiteOr(1f)
    }
}
