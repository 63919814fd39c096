/*
 * Toggles the draw tool: Draw goes to None, and any other tool, such as Crop or Text, goes to
 * Draw.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class DrawToolClick(
    private val toolDelegate: MutableState<PhotoTool>,
) : () -> Unit {
    override fun invoke() {
        writeTool(toolDelegate, if (readTool(toolDelegate) == PhotoTool.Draw) PhotoTool.None else PhotoTool.Draw)
    }
}
