/*
 * Serializable gift-send reply; message and chatId default to null when absent from the payload.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendGiftResponse(
    val gift: UserGiftDto,
    val message: MessageDto? = null,
    val chatId: Long? = null,
)
