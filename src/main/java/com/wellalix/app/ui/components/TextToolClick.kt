/*
 * Toggles text mode. Entering it also prepares a fresh entry dialog.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState

internal class TextToolClick(
    private val toolDelegate: MutableState<PhotoTool>,
    private val textDraftDelegate: MutableState<String>,
    private val showTextDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (readTool(toolDelegate) == PhotoTool.Text) {
            // Leaving text mode does not change the draft text or the dialog flag.
            writeTool(toolDelegate, PhotoTool.None)
        } else {
            writeTool(toolDelegate, PhotoTool.Text)
            // The draft is cleared before the dialog opens, so each new entry starts empty.
            writeTextDraft(textDraftDelegate, "")
            writeShowTextDialog(showTextDialogDelegate, true)
        }
    }
}
