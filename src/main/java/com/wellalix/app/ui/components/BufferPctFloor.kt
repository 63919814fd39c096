/*
 * Reads the buffer fraction from Compose state, never returning less than 0.05.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

internal class BufferPctFloor(private val bufferPct: MutableFloatState) : () -> Float {
    override fun invoke(): Float =
        bufferPct.floatValue.coerceAtLeast(0.05f)
}
