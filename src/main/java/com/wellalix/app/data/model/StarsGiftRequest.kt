/*
 * Serializable gift payload; the recipient id and amount default to zero, and the client key
 * defaults to null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StarsGiftRequest(
    val toUserId: Long = 0L,
    val amount: Int = 0,
    val clientKey: String? = null
)
