/*
 * Loads the shared-media list for a chat. It shows cached media first, then fetches up to eight
 * history pages and replaces the list with their media, newest first. sharedMediaChatId and
 * sharedMediaLoadedAt on the view model record which chat the list belongs to and when it was
 * fetched.
 */
package com.wellalix.app.ui.group

import com.wellalix.app.data.model.MessageDto

internal suspend fun GroupInfoViewModel.loadSharedMediaFor(force: Boolean, chatId: Long) {
    // A non-forced call for the same chat with a non-empty list fetched under 120000 ms ago
    // returns without loading.
    if (!force && sharedMediaChatId == chatId && _sharedMedia.value.isNotEmpty() &&
        System.currentTimeMillis() - sharedMediaLoadedAt < 120000L
    ) {
        _sharedMediaLoading.value = false
        return
    }
    _sharedMediaLoading.value = true
    // Switching chats clears the old chat's media so it is not shown for the new one.
    if (sharedMediaChatId != chatId) {
        _sharedMedia.value = emptyList()
    }
    val cached = chatRepo.getCachedMessages(chatId)
        .filter { isSharedMediaMessage(it) }
        .sortedByDescending { it.createdAt }
    // Cached media fill the list only when it belongs to another chat or is empty.
    if (cached.isNotEmpty() && (sharedMediaChatId != chatId || _sharedMedia.value.isEmpty())) {
        _sharedMedia.value = cached
        sharedMediaChatId = chatId
    }
    val collected = mutableListOf<MessageDto>()
    var cursor: Long? = null
    // Page back through history, using the oldest id seen so far as the cursor.
    repeat(8) {
        val page = chatRepo.getMessages(chatId, cursor).getOrNull().orEmpty()
        if (page.isEmpty()) return@repeat
        collected.addAll(page)
        cursor = page.minOf { it.id }
    }
    if (collected.isNotEmpty()) {
        _sharedMedia.value = collected
            .filter { isSharedMediaMessage(it) }
            .sortedByDescending { it.createdAt }
        sharedMediaChatId = chatId
        sharedMediaLoadedAt = System.currentTimeMillis()
    } else if (cached.isEmpty()) {
        _sharedMedia.value = emptyList()
        sharedMediaChatId = chatId
        sharedMediaLoadedAt = System.currentTimeMillis()
    }
    _sharedMediaLoading.value = false
}
