package com.wellalix.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class CachedMessagesCollector(private val viewModel: ChatViewModel) : FlowCollector<Long> {
    /**
     * Мгновенная отрисовка из кэша: сначала показываем закэшированные сообщения,
     * затем при необходимости перезагружаем список.
     */
    override suspend fun emit(value: Long) {
        if (value != viewModel.chatId) return
        val cached = viewModel.chatRepo.getCachedMessages(viewModel.chatId)
        if (cached.isNotEmpty()) {
            cached.forEach { viewModel.upsertMessage(viewModel.decryptIfNeeded(it)) }
            // Loading stays on when the cache is empty.
            viewModel._loading.value = false
        }
        // With an empty cache cachedNewest is 0, which counts as already shown, so only an empty
        // screen or a send error then forces a reload.
        val cachedNewest = cached.maxOfOrNull { it.id } ?: 0L
        val hasNewestCached = cachedNewest <= 0L || viewModel._messages.value.any { it.id == cachedNewest }
        // Перезагружаем, если экран пуст, есть ошибка отправки или новейшее кэшированное сообщение не на экране.
        if (viewModel._messages.value.isEmpty() || viewModel._sendError.value != null || !hasNewestCached) {
            viewModel.loadMessages()
        }
    }
}
