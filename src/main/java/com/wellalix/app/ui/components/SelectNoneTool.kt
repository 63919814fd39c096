/*
 * Callback that sets the active editing tool back to PhotoTool.None when invoked.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class SelectNoneTool(private val toolState: MutableState<PhotoTool>) : () -> Unit {
    override fun invoke() { toolState.value = PhotoTool.None }
}
