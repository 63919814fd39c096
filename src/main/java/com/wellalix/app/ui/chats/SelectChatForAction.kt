/*
 * Click handler that marks one chat as the target of a pending action by storing it in shared
 * state.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.ChatDto

internal class SelectChatForAction(
    private val chat: ChatDto,
    private val chatForActionState: MutableState<ChatDto?>,
) : () -> Unit {
    override fun invoke() {
        setChatForAction(chatForActionState, chat)
    }
}
