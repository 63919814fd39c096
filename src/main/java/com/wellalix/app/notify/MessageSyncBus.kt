/*
 * Process-wide bus of hot shared flows. Callers request message pulls, chat-list pulls and outbox
 * flushes, and report opened or left chats and list messages. Every emitter uses tryEmit, which
 * never suspends. With no replay, events emitted while nobody collects are lost.
 */
package com.wellalix.app.notify

import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 进程内的消息同步事件总线。
 */
object MessageSyncBus {
    /**
     * When a slow collector lets a buffer fill, tryEmit returns false and the event is dropped.
     */
    private val _pullMessages = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    val pullMessages: SharedFlow<Long> = _pullMessages

    private val _pullChatList = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val pullChatList: SharedFlow<Unit> = _pullChatList

    fun requestMessages(chatId: Long) {
        _pullMessages.tryEmit(chatId)
    }

    fun requestChatList() {
        _pullChatList.tryEmit(Unit)
    }

    private val _chatOpened = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    /** 用户打开某会话后通知。 */
    val chatOpened: SharedFlow<Long> = _chatOpened

    fun notifyChatOpened(chatId: Long) {
        // Ids of zero or below are ignored.
        if (chatId > 0) _chatOpened.tryEmit(chatId)
    }

    private val _listMessages = MutableSharedFlow<MessageDto>(extraBufferCapacity = 64)
    val listMessages: SharedFlow<MessageDto> = _listMessages

    fun notifyListMessage(msg: MessageDto) {
        // Only messages whose id and chat id are both positive are published.
        if (msg.id > 0 && msg.chatId > 0) {
            _listMessages.tryEmit(msg)
        }
    }

    private val _flushOutbox = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /** 请求投递待发队列。 */
    val flushOutbox: SharedFlow<Unit> = _flushOutbox

    fun requestFlushOutbox() {
        _flushOutbox.tryEmit(Unit)
    }

    private val _chatLeft = MutableSharedFlow<Long>(extraBufferCapacity = 16)
    /** 用户退出某会话后通知。 */
    val chatLeft: SharedFlow<Long> = _chatLeft

    fun notifyChatLeft(chatId: Long) {
        if (chatId > 0) _chatLeft.tryEmit(chatId)
    }
}
