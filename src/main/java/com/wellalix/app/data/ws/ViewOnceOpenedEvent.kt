/*
 * Carries the chat, message and user ids of a view-once opened socket event.
 */
package com.wellalix.app.data.ws

data class ViewOnceOpenedEvent(
    val chatId: Long,
    val messageId: Long,
    val userId: Long,
)
