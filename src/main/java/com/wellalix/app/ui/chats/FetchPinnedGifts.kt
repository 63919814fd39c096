package com.wellalix.app.ui.chats

import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.GiftPinnedBatchRequest
import com.wellalix.app.ui.gifts.PinnedGiftsCache

/** Какую подарочную цепочку закрепил собеседник (batch → PinnedGiftsCache). */
internal suspend fun ChatsViewModel.fetchPinnedGifts(merged: List<ChatDto>) {
    val me = _currentUserId.value
    // Takes one id per private chat: the first member who is not the current user and has a
    // positive id. At most 300 distinct ids are sent.
    val guests = merged.filter { it.type == "private" }
        .mapNotNull { chat -> chat.members.firstOrNull { it.id != me && it.id > 0 }?.id }
        .distinct().take(300)
    if (guests.isEmpty()) return
    runCatching { api.batchPinnedGifts(GiftPinnedBatchRequest(guests)) }
        .onSuccess {
            PinnedGiftsCache.putAll(it.pinned)
            // триггерим перерисовку строк: новый список пинов → пересборка строки чата
            _chats.value = _chats.value.toList()
        }
}
