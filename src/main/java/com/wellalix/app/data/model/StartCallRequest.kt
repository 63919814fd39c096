package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

// --- Calls ---

@Serializable
data class StartCallRequest(
    val calleeId: Long,
    val chatId: Long? = null,
    val callType: String = "audio",
    val sdpOffer: String? = null
)
