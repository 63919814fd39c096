/*
 * Click handler that reports a chat's id, peer name, type and an avatar to the info callback. The
 * avatar is the chat's own, else the first member who is not the current user, else null.
 */
package com.wellalix.app.ui.chats

import androidx.compose.runtime.State
import com.wellalix.app.data.model.ChatDto

internal class ChatInfoAction(
    private val chat: ChatDto,
    private val onChatInfoClick: (Long, String, String, String?) -> Unit,
    private val peerName: String,
    private val currentUserIdState: State<Long>,
) : () -> Unit {
    override fun invoke() {
        val avatarForInfo = chat.avatarUrl
            ?: chat.members.firstOrNull { it.id != currentUserIdOf(currentUserIdState) }?.avatarUrl
        onChatInfoClick(chat.id, peerName, chat.type, avatarForInfo)
    }
}
