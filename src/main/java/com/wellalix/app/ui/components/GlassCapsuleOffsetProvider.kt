/*
 * Moves content vertically by the sheet's animated offset, rounded to whole pixels, with x fixed
 * at 0 and density unused. Because the value is read at call time, an offset of 12.6 places the
 * content 13 pixels down.
 */
package com.wellalix.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class GlassCapsuleOffsetProvider(
    private val offsetY: Animatable<Float, AnimationVector1D>
) : (Density) -> IntOffset {

    override fun invoke(density: Density): IntOffset =
        IntOffset(0, offsetY.value.roundToInt())
}
