/*
 * Asks the view model to toggle the chat's pin by id and clears the action target, with no
 * snackbar.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChatDto

internal class TogglePinAction(
    private val viewModel: ChatsViewModel,
    private val chat: ChatDto,
    private val chatForAction: MutableState<ChatDto?>
) : () -> Unit {

    override fun invoke() {
        viewModel.togglePin(chat.id)
        chatForAction.value = null
    }
}
