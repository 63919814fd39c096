/*
 * Carries chat, call and user ids, telling which user joined which group call.
 */
package com.wellalix.app.data.ws

data class GroupCallJoinedEvent(
    val chatId: Long,
    val callId: Long,
    val userId: Long
)
