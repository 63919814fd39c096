/*
 * Toggles a chat's archived state when invoked. It reads the current state from the shared set of
 * archived ids and requests the opposite state. It then clears the action target and announces the
 * change in a snackbar.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.ChatDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArchiveChatAction(
    private val chat: ChatDto,
    private val viewModel: ChatsViewModel,
    private val scope: CoroutineScope,
    private val archivedChatIds: State<Set<Long>>,
    private val chatForAction: MutableState<ChatDto?>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {

    override fun invoke() {
        // Captured before the toggle, so an already archived chat gets the unarchived message.
        val isArchived = archivedChatIds.value.contains(chat.id)
        viewModel.setArchived(chat.id, !isArchived)
        chatForAction.value = null
        scope.launch {
            val msg = if (isArchived) "Чат разархивирован" else "Чат в архиве"
            snackbarHostState.showSnackbar(msg)
        }
    }
}
