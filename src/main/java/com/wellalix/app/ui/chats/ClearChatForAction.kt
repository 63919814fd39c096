/*
 * No-argument callback that sets the shared chatForAction state to null, so every reader
 * recomposes with no chat.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.model.ChatDto

private class ClearChatForAction(
    private val chatForAction: MutableState<ChatDto?>,
) : () -> Unit {
    override fun invoke() {
        chatForAction.value = null
    }
}
