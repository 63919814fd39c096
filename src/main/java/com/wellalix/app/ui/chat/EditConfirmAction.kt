/*
 * Sends the edited text for the message being edited; the dialog closes only when the view model
 * reports success.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState

/** Подтверждение редактирования сообщения. */
@Suppress("FunctionName")
internal class EditConfirmAction(
    private val viewModel: ChatViewModel,
    private val editingMessageId: MutableState<Long?>,
    private val editText: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>,
    private val actionError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // With no id set, nothing is sent and the dialog is left as it is.
        val id = editingMessageId.value ?: return
        viewModel.editMessage(id, editText.value, { ok, err ->
            if (ok) {
                showEditDialog.value = false
                editingMessageId.value = null
                actionError.value = ""
            } else {
                // On failure the dialog stays open and keeps the typed text.
                actionError.value = err
            }
        })
    }
}
