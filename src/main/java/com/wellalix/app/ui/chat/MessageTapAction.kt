/*
 * Handles a tap on a message by taking the first case that fits: toggle selection in select mode,
 * resend a pending or failed message and show a snackbar, or else mark the message for actions
 * outside channels.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MessageTapAction(
    private val albumMsgs: List<MessageDto>?,
    private val msg: MessageDto,
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val effectiveIsChannel: Boolean,
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectArmUntilMs: MutableLongState,
    private val pendingIds: State<Set<Long>>,
    private val failedIds: State<Set<Long>>,
    private val snackbarHostState: SnackbarHostState,
    private val selectedForAction: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        if (selectMode.value) {
            if (albumMsgs != null) {
                // Deselect the whole album if all of it is selected, otherwise select all of it.
                val ids = albumMsgs.map { it.id }.toSet()
                val cur = selectedIds.value
                // E.g. album ids {1,2} with selection {2,5}: not all are selected, so the result
                // is {1,2,5}; a second tap gives {5}.
                selectedIds.value = if (ids.all { it in cur }) cur - ids else cur + ids
                // Select mode ends as soon as the selection is empty.
                if (selectedIds.value.isEmpty()) selectMode.value = false
            } else {
                toggleMessageSelect(selectArmUntilMs, selectedIds, selectMode, msg.id)
            }
        } else if (msg.id in pendingIds.value || msg.id in failedIds.value) {
            // Selection is checked first, so a pending message tapped in select mode is selected,
            // not resent.
            viewModel.retryPending(msg.id)
            scope.launch {
                snackbarHostState.showSnackbar("Повторная отправка…")
            }
        } else {
            // In a channel a plain tap does nothing.
            if (!effectiveIsChannel) {
                selectedForAction.value = msg
            }
        }
    }
}
