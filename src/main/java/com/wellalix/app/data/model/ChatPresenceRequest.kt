/*
 * Serializable presence request body; a field left out when decoding defaults to activity "text"
 * and active true.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatPresenceRequest(
    val activity: String = "text",
    val active: Boolean = true,
)
