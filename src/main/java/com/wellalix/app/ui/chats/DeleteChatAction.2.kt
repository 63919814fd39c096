package com.wellalix.app.ui.chats

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChatDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteChatAction(
    private val chat: ChatDto,
    private val viewModel: ChatsViewModel,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val chatForAction: MutableState<ChatDto?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The id comes from the constructor's chat, so clearing chatForAction below never changes
        // which chat is deleted.
        val capturedId = chat.id
        showDeleteConfirm.value = false
        chatForAction.value = null
        // showSnackbar suspends, so the result message is shown through scope. The callback's
        // first argument is ignored.
        viewModel.deleteChat(capturedId, forEveryone = true) { _, msg ->
            scope.launch { snackbarHostState.showSnackbar(msg) }
        }
    }
}
