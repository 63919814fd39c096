/*
 * Turns the in-progress freehand stroke into a finished DrawStroke, using the colour and brush
 * width that are current when invoked.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

internal class CommitStrokeAction(
    private val currentStrokeState: MutableState<List<Offset>?>,
    private val strokesState: MutableState<List<DrawStroke>>,
    private val drawColorState: MutableState<Color>,
    private val brushNormState: MutableFloatState
) : () -> Unit {
    override fun invoke() {
        val live = currentStrokeState.value
        // The live stroke is cleared before the length check, so a too-short one is dropped and
        // leaves nothing in progress.
        currentStrokeState.value = null
        if (live == null || live.size < 2) return
        // The `+` builds a new list instead of changing the old one, so the state holder gets a
        // different value.
        strokesState.value = strokesState.value + DrawStroke(live, drawColorState.value, brushNormState.floatValue)
    }
}
