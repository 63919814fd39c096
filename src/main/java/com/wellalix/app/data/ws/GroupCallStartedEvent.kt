/*
 * Pairs a chat id with the full GroupCallDto of the call that started.
 */
package com.wellalix.app.data.ws

import com.wellalix.app.data.model.GroupCallDto

data class GroupCallStartedEvent(
    val chatId: Long,
    val call: GroupCallDto
)
