/*
 * Bundles the bitmap, scale and offset states into a no-argument callback that passes the state
 * holders themselves to rotate90 each time it is invoked.
 */
package com.wellalix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class AvatarCropRotate90(
    private val bitmapState: MutableState<Bitmap?>,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        rotate90(bitmapState, scaleState, offsetXState, offsetYState)
    }
}
