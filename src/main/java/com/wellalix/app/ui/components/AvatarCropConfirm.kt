/*
 * Packs the crop screen's bitmap, export flag, callback, context, transform, viewport and error
 * states into a no-argument function object, so it can be passed wherever a plain click handler is
 * expected.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AvatarCropConfirm(
    private val scope: CoroutineScope,
    private val bitmapState: MutableState<Bitmap?>,
    private val exportingState: MutableState<Boolean>,
    private val onCropped: (Uri) -> Unit,
    private val context: Context,
    private val scaleState: MutableFloatState,
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
    private val viewportWState: MutableFloatState,
    private val viewportHState: MutableFloatState,
    private val loadErrorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed rather than their values, so confirm sees whatever bitmap,
        // scale, offsets and viewport size are current when the call happens, not when this object
        // was built.
        confirm(
            scope,
            bitmapState,
            exportingState,
            onCropped,
            context,
            scaleState,
            offsetXState,
            offsetYState,
            viewportWState,
            viewportHState,
            loadErrorState,
        )
    }
}
