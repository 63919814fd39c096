/*
 * Reads the buffer fraction from Compose state clamped to 0.02..1, so 1.4 yields 1.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

internal class BufferPctRange(private val bufferPct: MutableFloatState) : () -> Float {
    override fun invoke(): Float =
        bufferPct.floatValue.coerceIn(0.02f, 1f)
}
