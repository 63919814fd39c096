/*
 * Serializable request body with an optional mutedMinutes count, null when not supplied.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MuteChatRequest(
    val mutedMinutes: Int? = null,
)
