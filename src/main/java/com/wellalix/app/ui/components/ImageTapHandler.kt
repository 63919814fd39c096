/*
 * Starts a new in-progress stroke at the tapped point, replacing any live stroke. Taps for which
 * screenToNorm returns null leave the state untouched.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class ImageTapHandler(
    private val fitted: Rect,
    private val currentStrokeState: MutableState<List<Offset>?>
) : (Offset) -> Unit {
    override fun invoke(screenOffset: Offset) {
        val norm = screenToNorm(screenOffset, fitted) ?: return
        currentStrokeState.value = listOf(norm)
    }
}
