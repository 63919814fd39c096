/*
 * Inserts the draft into the chat only when it has non-whitespace text, then always closes the
 * sheet.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class FxToolSheetInsertAction(
    private val onInsertDraft: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val draft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (draft.value.isNotBlank()) onInsertDraft(draft.value)
        onDismiss()
    }
}
