/*
 * Serializable request body that carries a message id, which defaults to null, and forEveryone,
 * which defaults to true.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PinMessageRequest(
    val messageId: Long? = null,
    val forEveryone: Boolean = true
)
