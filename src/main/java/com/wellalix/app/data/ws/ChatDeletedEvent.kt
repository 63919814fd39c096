package com.wellalix.app.data.ws

/** Сервер удалил чат. */
data class ChatDeletedEvent(val chatId: Long)
