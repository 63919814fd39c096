/*
 * Moves the content down by the current dismissY offset, as the lambda an offset modifier calls;
 * the density argument is not used.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/** Hoisted: desplazamiento vertical del contenido. */
internal class DismissOffset(
    private val dismissY: Animatable<Float, AnimationVector1D>,
) : (Density) -> IntOffset {
    /**
     * Rounded to whole pixels, with x fixed at 0 so only vertical movement applies.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(0, dismissY.value.roundToInt())
}
