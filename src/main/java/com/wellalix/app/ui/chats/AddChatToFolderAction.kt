/*
 * Adds one chat to one folder when invoked as a zero-argument function, clears the chat chosen for
 * actions, and shows a snackbar naming the folder.
 */
package com.wellalix.app.ui.chats

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.ChatFolderDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddChatToFolderAction(
    private val viewModel: ChatsViewModel,
    private val folder: ChatFolderDto,
    private val chat: ChatDto,
    private val scope: CoroutineScope,
    private val chatForAction: MutableState<ChatDto?>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {

    override fun invoke() {
        viewModel.addChatToFolder(folder.id, chat.id)
        chatForAction.value = null
        // showSnackbar suspends until the snackbar is dismissed, so it runs in a launched
        // coroutine and invoke returns at once.
        scope.launch { snackbarHostState.showSnackbar("Добавлено в «${folder.name}»") }
    }
}
