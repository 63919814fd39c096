/*
 * Serializable pairing of a Long chat id with a nested MessageDto.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusReplyResponse(
    val chatId: Long,
    val message: MessageDto,
)
