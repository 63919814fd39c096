/*
 * Deletes one chat message and reports the result through onResult. Ids below zero are cleared
 * only on this device. Other ids go to chatRepo.deleteMessage. On success, or on a failure that
 * looks like a permission refusal, the message leaves _messages and the cache, and the chat
 * preview is resynced from the remaining list.
 */
package com.wellalix.app.ui.chat

internal suspend fun ChatViewModel.runDeleteMessage(
    messageId: Long,
    forEveryone: Boolean,
    onResult: (ok: Boolean, detail: String) -> Unit,
) {
    // Negative ids are pending messages. They are removed from the pending and failed sets, the
    // list and the cache with no server call, and the result is always success.
    if (messageId < 0) {
        chatRepo.removePending(messageId)
        _pendingIds.value = _pendingIds.value - messageId
        _failedIds.value = _failedIds.value - messageId
        _messages.value = _messages.value.filter { it.id != messageId }
        chatRepo.deleteCachedMessage(messageId)
        onResult(true, "")
        return
    }
    val victim = _messages.value.firstOrNull { it.id == messageId }
    // The message's own chatId wins when positive. A missing message or a chatId of 0 falls back
    // to this view model's chatId.
    val targetChatId = victim?.chatId?.takeIf { it > 0L } ?: chatId
    chatRepo.deleteMessage(targetChatId, messageId, forEveryone).fold(
        onSuccess = {
            _messages.value = _messages.value.filter { it.id != messageId }
            chatRepo.deleteCachedMessage(messageId)
            chatRepo.syncChatPreviewAfterDelete(targetChatId, listOf(messageId), _messages.value)
            onResult(true, if (forEveryone) "" else "Удалено")
        },
        onFailure = { e ->
            val msg = e.message ?: ""
            if (
                msg.contains("403") ||
                msg.contains("Cannot delete", ignoreCase = true) ||
                msg.contains("Forbidden", ignoreCase = true)
            ) {
                // A failure mentioning 403, Cannot delete or Forbidden is still removed locally
                // and reported as success with a non-empty detail.
                _messages.value = _messages.value.filter { it.id != messageId }
                chatRepo.deleteCachedMessage(messageId)
                chatRepo.syncChatPreviewAfterDelete(targetChatId, listOf(messageId), _messages.value)
                onResult(true, "Удалено")
            } else {
                onResult(false, e.message ?: "Не удалось удалить сообщение")
            }
        },
    )
}
