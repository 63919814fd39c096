/*
 * Wraps the crop step as a no-argument function object that can be passed around as a callback.
 * Invoking it hands all six editor state holders to applyCrop.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class ApplyCropAction(
    private val bitmapState: MutableState<Bitmap?>,
    private val cropNormState: MutableState<Rect>,
    private val toolState: MutableState<PhotoTool>,
    private val strokesState: MutableState<List<DrawStroke>>,
    private val textsState: MutableState<List<TextLayer>>,
    private val currentStrokeState: MutableState<List<Offset>?>
) : () -> Unit {
    override fun invoke() {
        // The holders themselves are passed, not their values, so applyCrop works on the editor
        // state as it is at call time.
        applyCrop(
            bitmapState,
            cropNormState,
            toolState,
            strokesState,
            textsState,
            currentStrokeState
        )
    }
}
