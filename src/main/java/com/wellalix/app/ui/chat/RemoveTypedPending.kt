/*
 * Drops the queued outgoing entry for tempId through the chat repository.
 */
package com.wellalix.app.ui.chat

internal suspend fun ChatViewModel.removeTypedPending(tempId: Long) {
        chatRepo.removePending(tempId)
    }
