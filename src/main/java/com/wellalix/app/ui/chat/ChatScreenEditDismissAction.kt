/*
 * Closes the edit dialog and clears the id of the message being edited, leaving the draft text as
 * it is.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ChatScreenEditDismissAction(
    private val showEditDialogDelegate: MutableState<Boolean>,
    private val editingMessageIdDelegate: MutableState<Long?>
) : Function0<Unit> {
    override fun invoke() {
        showEditDialogDelegate.value = false
        editingMessageIdDelegate.value = null
    }
}
