/*
 * Prepares forwarding of the selected messages by dropping view-once ones. If none remain, it
 * shows a snackbar. Otherwise it narrows the selection to the forwardable messages, records their
 * ids as pending, resets the target chat list and opens the forward dialog.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenForwardSelectedAction(
    private val scope: CoroutineScope,
    private val messagesDelegate: State<List<MessageDto>>,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val snackbarHostState: SnackbarHostState,
    private val pendingForwardIdsDelegate: MutableState<List<Long>>,
    private val forwardTargetsDelegate: MutableState<List<ChatDto>>,
    private val showForwardDialogDelegate: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // View-once messages can't be forwarded.
        val list = arrayListOf<MessageDto>()
        for (message in selectedMessages(messagesDelegate, selectedIdsDelegate)) {
            if (!message.isViewOnce) {
                list.add(message)
            }
        }
        // With only view-once messages selected, or none at all, the selection and dialog state
        // stay untouched.
        if (list.isEmpty()) {
            scope.launch {
                snackbarHostState.showSnackbar("Нельзя переслать")
            }
        } else {
            // Example: selecting ids 1, 2 and 3 where 2 is view-once leaves the selection as {1,
            // 3} and the pending ids as 1 and 3.
            selectedIdsDelegate.value = list.map { it.id }.toSet()
            pendingForwardIdsDelegate.value = list.map { it.id }
            forwardTargetsDelegate.value = emptyList()
            showForwardDialogDelegate.value = true
        }
    }
}
