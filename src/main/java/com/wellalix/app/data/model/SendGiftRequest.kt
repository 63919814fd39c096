/*
 * Serializable gift-send request; anonymous defaults to false and note to null when they are
 * omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SendGiftRequest(
    val toUserId: Long,
    val giftKey: String,
    val anonymous: Boolean = false,
    val note: String? = null,
)
