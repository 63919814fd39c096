/*
 * Stores one fixed width value through writeBrushNorm each time it is invoked as a no-argument
 * callback.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState

internal class BrushWidthPick(
    private val w: Float,
    private val brushNormDelegate: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        writeBrushNorm(brushNormDelegate, w)
    }
}
