package com.wellalix.app.ui.chat

import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Collector for incoming messages of the open chat.
 */
internal class IncomingMessageCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<MessageDto> {
    override suspend fun emit(value: MessageDto) {
        if (value.chatId != viewModel.chatId) return
        val incoming = viewModel.decryptIfNeeded(value)

        // Remove matching temp outbound if this is server echo.
        if (incoming.senderId == viewModel._currentUserId.value) {
            val incomingBody = incoming.body.trim()
            val incomingMedia = incoming.mediaUrl.orEmpty()
            // Temp outbound messages have negative ids. A match needs the same type, trimmed body
            // and media url, with null media treated as empty.
            val tempIds = viewModel._messages.value
                .filter { existing ->
                    existing.id < 0L &&
                    existing.type == incoming.type &&
                    existing.body.trim() == incomingBody &&
                    (existing.mediaUrl.orEmpty()) == incomingMedia
                }
                .map { it.id }
                .toSet()
            // Every matching temp is removed, so one echo clears all identical unsent copies.
            if (tempIds.isNotEmpty()) {
                viewModel._pendingIds.value = viewModel._pendingIds.value - tempIds
                viewModel._failedIds.value = viewModel._failedIds.value - tempIds
                // Each removal runs in its own coroutine, so emit never waits on the repository.
                tempIds.forEach { localId ->
                    viewModel.viewModelScope.launch {
                        viewModel.chatRepo.removePending(localId)
                    }
                }
                viewModel._messages.value = viewModel._messages.value.filter { it.id !in tempIds }
            }
        }

        viewModel.upsertMessage(incoming)
        viewModel.collapseOutgoingTwins()

        // Mark as read on the open screen.
        // Do not do this for our own outgoing echo.
        if (value.senderId != viewModel._currentUserId.value) {
            // Marks up to the server id of the received message.
            viewModel.chatRepo.markRead(viewModel.chatId, value.id)
            // Qubi's answer tells the stars balance left after its charge
            if (com.wellalix.app.ui.components.OfficialAccounts.isQubiGpt(incoming.sender)) applyFileSpendBalance(parseQubiStarsSpend(incoming.body))
            // Treat the peer as recently online unless it is a service account.
            if (!viewModel._peerIsOfficial.value && !viewModel._peerIsSupport.value && !viewModel._peerIsUpdates.value && !viewModel._peerIsAuth.value) {
                viewModel.markPeerSoftOnline(value.createdAt)
            }
        }
    }
}
