/*
 * Pairs a chat id with a call id to identify an ended group call.
 */
package com.wellalix.app.data.ws

data class GroupCallEndedEvent(
    val chatId: Long,
    val callId: Long
)
