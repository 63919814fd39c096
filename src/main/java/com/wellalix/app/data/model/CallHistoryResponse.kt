/*
 * Decodes a call history payload, and an absent items field becomes an empty list.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallHistoryResponse(
    val items: List<CallHistoryEntryDto> = emptyList()
)
