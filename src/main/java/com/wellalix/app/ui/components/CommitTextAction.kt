/*
 * Confirms the text dialog: it closes the dialog, then either appends the trimmed draft as a new
 * layer in the current draw colour and selects the text tool, or, for a blank draft, resets the
 * tool.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class CommitTextAction(
    private val textDraft: MutableState<String>,
    private val showTextDialog: MutableState<Boolean>,
    private val texts: MutableState<List<TextLayer>>,
    private val drawColor: MutableState<Color>,
    private val tool: MutableState<PhotoTool>
) : () -> Unit {
    override fun invoke() {
        val text = textDraft.value.trim()
        showTextDialog.value = false
        // A draft of only spaces trims to empty, so no layer is added.
        if (text.isNotEmpty()) {
            // New text layers start centred on the image
            texts.value = texts.value + TextLayer(
                text = text,
                nx = 0.5f,
                ny = 0.5f,
                color = drawColor.value,
                sizeNorm = 0.07f
            )
            tool.value = PhotoTool.Text
        } else {
            tool.value = PhotoTool.None
        }
    }
}
