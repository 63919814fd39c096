/*
 * Serializable request body naming the chat for a group call, with callType defaulting to "audio".
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupCallRequest(
    val chatId: Long,
    val callType: String = "audio",
)
