package com.wellalix.app.ui.chats

import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Сборщик входящих MessageDto: кэширует сообщение в фоне
 * и сразу применяет его к списку чатов через applyIncomingToList.
 */
internal class IncomingMessageCollector(private val vm: ChatsViewModel) : FlowCollector<MessageDto> {
    override suspend fun emit(value: MessageDto) {
        // кэширование не блокирует обновление списка чатов
        vm.viewModelScope.launch { vm.chatRepo.cacheMessage(value) }
        // The list update does not wait for cacheMessage, so a message can appear in the chat list
        // before it is cached.
        vm.applyIncomingToList(value)
    }
}
