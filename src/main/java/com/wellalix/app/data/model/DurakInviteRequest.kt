/*
 * Serializable request that carries only a chat id as a Long.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DurakInviteRequest(
    val chatId: Long,
)
