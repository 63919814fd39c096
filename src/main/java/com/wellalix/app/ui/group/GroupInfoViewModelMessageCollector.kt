/*
 * Listens for incoming messages and, when the view model holds a private chat, marks the message's
 * sender as online and moves that member's lastSeen forward to the message time.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.flow.FlowCollector

internal class GroupInfoViewModelMessageCollector(
    private val viewModel: GroupInfoViewModel
) : FlowCollector<MessageDto> {
    override suspend fun emit(msg: MessageDto) {
        val current = viewModel._chat.value ?: return
        if (current.id != msg.chatId) return
        if (current.type != "private") return
        val me = viewModel._me.value
        // Messages from the current user, or with a sender id of zero or less, never change
        // presence.
        if (msg.senderId == me || msg.senderId <= 0L) return
        val peer = current.members.find { it.id == msg.senderId } ?: return
        val stamp = msg.createdAt ?: return
        viewModel._chat.value = current.copy(
            members = current.members.map { m ->
                if (m.id != msg.senderId) return@map m
                // If newerIso gives null, the message stamp is used, so lastSeen is always set
                // here.
                m.copy(
                    isOnline = true,
                    lastSeen = viewModel.newerIso(m.lastSeen, stamp) ?: stamp
                )
            }
        )
    }
}
