/*
 * Closes the text dialog without adding text, and resets the tool only when no text layers exist.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class TextDialogDismiss(
    private val showTextDialog: MutableState<Boolean>,
    private val texts: MutableState<List<TextLayer>>,
    private val tool: MutableState<PhotoTool>
) : () -> Unit {
    override fun invoke() {
        showTextDialog.value = false
        if (texts.value.isEmpty()) tool.value = PhotoTool.None
    }
}
