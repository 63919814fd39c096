package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** WS group_call_signal: a GroupCallSignalRequest relayed with its sender; targetUserId 0 means everyone. */
@Serializable
data class GroupCallSignalDto(
    val callId: Long = 0,
    val fromUserId: Long,
    val targetUserId: Long = 0,
    val type: String,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
)
