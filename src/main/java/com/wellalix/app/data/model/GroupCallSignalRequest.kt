package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** POST /api/group-calls/{id}/signal: an offer, answer or ICE candidate for one participant. */
@Serializable
data class GroupCallSignalRequest(
    val targetUserId: Long,
    val type: String,
    val sdp: String? = null,
    val candidate: String? = null,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null,
)
