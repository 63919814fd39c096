/*
 * Carries out a confirmed chat deletion. It closes the confirmation dialog and clears the action
 * target, then asks the view model to delete the chat. A snackbar shows the message returned by
 * the callback.
 */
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
    /** False deletes for me only; true deletes for everyone (the dialog offers both). */
    private val forEveryone: Boolean = false,
) : () -> Unit {

    override fun invoke() {
        val chatId = chat.id
        showDeleteConfirm.value = false
        chatForAction.value = null
        // The callback's first argument is ignored, so success and failure alike surface only
        // through the message.
        viewModel.deleteChat(chatId, forEveryone) { _, msg ->
            scope.launch { snackbarHostState.showSnackbar(msg) }
        }
    }
}
