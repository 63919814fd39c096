/*
 * Holds one ICE candidate for a call; a missing sdpMid or sdpMLineIndex decodes as null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallIceDto(
    val callId: Long,
    val fromUserId: Long,
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
)
