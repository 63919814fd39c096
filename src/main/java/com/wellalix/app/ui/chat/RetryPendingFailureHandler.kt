/*
 * Marks a temporary message as failed after a send retry and shows a tap-to-retry error, ignoring
 * results for other chats.
 */
package com.wellalix.app.ui.chat

internal class RetryPendingFailureHandler(
    private val model: ChatViewModel,
) : (Long, Long) -> Unit {
    override fun invoke(
        tempId: Long,
        chatId: Long,
    ) {
        if (chatId != model.chatId) return
        model._pendingIds.value = model._pendingIds.value - tempId
        model._failedIds.value = model._failedIds.value + tempId
        model._sendError.value = "Не удалось отправить. Нажмите на сообщение, чтобы повторить"
    }
}
