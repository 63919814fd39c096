/*
 * Toggles crop mode and resets the crop rectangle on every click, both when entering and when
 * leaving.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal class CropToolClick(
    private val toolDelegate: MutableState<PhotoTool>,
    private val cropNormDelegate: MutableState<Rect>,
) : () -> Unit {
    override fun invoke() {
        val t = readTool(toolDelegate)
        // Leaving crop mode sets the rect back to the full unit square, 0 to 1 on both axes.
        if (t == PhotoTool.Crop) {
            writeCropNorm(cropNormDelegate, Rect(0f, 0f, 1f, 1f))
            writeTool(toolDelegate, PhotoTool.None)
        } else {
            // Entering starts from an inset frame, 0.08 to 0.92 on each axis.
            writeCropNorm(cropNormDelegate, Rect(0.08f, 0.08f, 0.92f, 0.92f))
            writeTool(toolDelegate, PhotoTool.Crop)
        }
    }
}
