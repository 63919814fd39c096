/*
 * Turns the sheet's animated vertical offset into a whole-pixel IntOffset whose x is always 0.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

/** Sheet offset in pixels. */
internal class InviteSheetOffset(
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset =
        IntOffset(0, offsetY.value.roundToInt())
}
