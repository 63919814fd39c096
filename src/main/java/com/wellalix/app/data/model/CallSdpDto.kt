/*
 * Serializable SDP message tagged with its call, sender user and type string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallSdpDto(
    val callId: Long,
    val fromUserId: Long,
    val type: String,
    val sdp: String
)
