/*
 * Converts the sheet's current vertical offset into an integer offset with no horizontal shift.
 * offsetY is read again on every call, so the result follows the offset as it changes.
 */
package com.wellalix.app.ui.stars

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class StarsGiftSheetOffsetInset(
    private val offsetY: Animatable<Float, AnimationVector1D>,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // The float offset is rounded, not truncated: 12.5 becomes 13 and 12.4 becomes 12.
        return IntOffset(0, offsetY.value.roundToInt())
    }
}
