/*
 * Requeues this chat's pending messages, either all of them or just localId, and then flushes the
 * queue.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.local.PendingOutgoing

internal suspend fun ChatViewModel.retryPendingBody(localId: Long?) {
    val pending = chatRepo.pendingForChat(chatId)
    // An unknown localId gives an empty list, but the flush below still runs.
    val targets = if (localId == null) pending else listOfNotNull(pending.firstOrNull { it.localId == localId })
    targets.forEach { p ->
        chatRepo.resetPendingRetries(p.localId)
        // Moves the id from the failed set to the pending set.
        _failedIds.value = _failedIds.value - p.localId
        _pendingIds.value = _pendingIds.value + p.localId
    }
    chatRepo.flushPending(onRetrySent(this), onRetryFailed(this))
}
