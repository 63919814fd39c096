package com.wellalix.app.data.ws

/** Сервер удалил сообщение. */
data class MessageDeletedEvent(
    val chatId: Long,
    val messageId: Long
)
