/*
 * Removes a chat from the folder with the given id and shows the view model's callback message in
 * a snackbar. It also clears the action target.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChatDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveChatFromFolderAction(
    private val viewModel: ChatsViewModel,
    private val folderId: Long,
    private val chat: ChatDto,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val chatForAction: MutableState<ChatDto?>
) : () -> Unit {

    override fun invoke() {
        viewModel.removeChatFromFolder(folderId, chat.id) { _, msg ->
            scope.launch { snackbarHostState.showSnackbar(msg) }
        }
        // Cleared as soon as the call returns, without waiting for the callback to report.
        chatForAction.value = null
    }
}
