/*
 * Applies a successful retry result by dropping the temporary message, merging the server message
 * into the current chat's list sorted by creation time, and publishing it to the chat list.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.MessageDto

internal class RetryPendingSuccessHandler(
    private val model: ChatViewModel,
) : (Long, MessageDto) -> Unit {
    override fun invoke(
        tempId: Long,
        msg: MessageDto,
    ) {
        // Messages for another chat are only published, leaving this chat's pending and failed
        // sets untouched.
        if (msg.chatId != model.chatId) {
            model.publishToChatList(msg)
            return
        }
        model._pendingIds.value = model._pendingIds.value - tempId
        model._failedIds.value = model._failedIds.value - tempId
        val existingTemp = model._messages.value.firstOrNull { it.id == tempId }
        val normalizedMsg = model.preserveOutgoingRead(existingTemp, model.decryptIfNeeded(msg))
        val withoutTemp = model._messages.value.filter { it.id != tempId }
        // If the server id is already present, the message is merged in place rather than appended
        // twice.
        val updated =
            if (withoutTemp.any { it.id == normalizedMsg.id }) {
                withoutTemp.map {
                    if (it.id == normalizedMsg.id) model.preserveOutgoingRead(it, normalizedMsg) else it
                }
            } else {
                withoutTemp + normalizedMsg
            }
        model._messages.value = updated.sortedBy { it.createdAt }
        model.publishToChatList(normalizedMsg)
    }
}
