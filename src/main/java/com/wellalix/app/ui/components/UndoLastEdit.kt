/*
 * Removes at most one edit per call and does nothing once the live stroke is null and both lists
 * are empty.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class UndoLastEdit(
    private val currentStrokeState: MutableState<List<Offset>?>,
    private val strokesState: MutableState<List<DrawStroke>>,
    private val textsState: MutableState<List<TextLayer>>
) : () -> Unit {
    // Undoes the in-progress stroke first, then the last stroke, then the last text layer.
    override fun invoke() {
        // The order is by kind, not by time: a text layer is removed only once no strokes remain,
        // even if it was added after them. Each step stores a new, shorter list.
        when {
            currentStrokeState.value != null -> currentStrokeState.value = null
            strokesState.value.isNotEmpty() -> strokesState.value = strokesState.value.dropLast(1)
            textsState.value.isNotEmpty() -> textsState.value = textsState.value.dropLast(1)
        }
    }
}
