/*
 * Serializable request body that carries a gift id, which defaults to null when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PinGiftRequest(
    val giftId: Long? = null
)
