/*
 * Turns the shared drag offset into a vertical-only IntOffset, rounding to whole pixels and
 * clamping negatives to zero; the density is unused.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class MessageActionOffset(
    private val dragOffset: MutableFloatState,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset =
        IntOffset(0, dragOffset.floatValue.roundToInt().coerceAtLeast(0))
}
