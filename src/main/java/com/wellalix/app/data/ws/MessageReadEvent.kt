package com.wellalix.app.data.ws

/** Собеседник прочёл сообщения чата до messageId. */
data class MessageReadEvent(val chatId: Long, val userId: Long, val messageId: Long)
