/*
 * Asks chatRepo to flush pending chats, and runCatching swallows any thrown failure.
 */
package com.wellalix.app.ui.chats

internal suspend fun ChatsViewModel.flushPendingChats() {
    runCatching { chatRepo.flushPending() }
}
