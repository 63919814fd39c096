/*
 * Click handler that passes the bitmap, finished strokes, text layers, in-progress stroke and crop
 * rect holders together to rotate90 in a single call. It keeps no state of its own: each click
 * reads whatever those holders contain at that moment, and rotate90 decides how each one is
 * changed.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal class RotateClick(
    private val bitmapDelegate: MutableState<Bitmap?>,
    private val strokesDelegate: MutableState<List<DrawStroke>>,
    private val textsDelegate: MutableState<List<TextLayer>>,
    private val currentStrokeDelegate: MutableState<List<Offset>?>,
    private val cropNormDelegate: MutableState<Rect>,
) : () -> Unit {
    override fun invoke() {
        rotate90(
            bitmapDelegate,
            strokesDelegate,
            textsDelegate,
            currentStrokeDelegate,
            cropNormDelegate,
        )
    }
}
