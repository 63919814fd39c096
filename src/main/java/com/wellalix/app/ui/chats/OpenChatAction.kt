/*
 * Opens a chat when its row is clicked. It first stores the chat's avatar and last message in
 * ChatNavArgs under the chat id. Only then does it call the navigation callback with id, peer name
 * and type, so the stored values are in place before navigation starts.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.State
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.ui.ChatNavArgs

internal class OpenChatAction(
    private val chat: ChatDto,
    private val onChatClick: (Long, String, String) -> Unit,
    private val peerName: String,
    private val currentUserIdState: State<Long>,
) : () -> Unit {
    override fun invoke() {
        // Falls back to the avatar of the first member other than the current user
        val avatarForArgs = chat.avatarUrl
            ?: chat.members.firstOrNull { it.id != currentUserIdOf(currentUserIdState) }?.avatarUrl
        ChatNavArgs.putChatAvatar(chat.id, avatarForArgs)
        ChatNavArgs.putLastMessage(chat.id, chat.lastMessage)
        onChatClick(chat.id, peerName, chat.type)
    }
}
