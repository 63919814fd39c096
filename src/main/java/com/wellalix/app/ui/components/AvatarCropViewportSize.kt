/*
 * Stores a measured pixel size in two float states. For example, an IntSize of 1080x1920 stores
 * 1080f as the width and 1920f as the height.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

private class AvatarCropViewportSize(
    private val viewportWState: MutableFloatState,
    private val viewportHState: MutableFloatState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        viewportWState.floatValue = size.width.toFloat()
        viewportHState.floatValue = size.height.toFloat()
    }
}
