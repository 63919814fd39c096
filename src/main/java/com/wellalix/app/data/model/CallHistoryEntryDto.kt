/*
 * Carries one call-history record for kotlinx.serialization, describing the other party, call
 * kind, direction and timing.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent in decoded input, which then yields null or a zero
 * duration.
 */
@Serializable
data class CallHistoryEntryDto(
    val id: Long,
    val peerUserId: Long,
    val peerName: String,
    val peerUsername: String? = null,
    val peerAvatarUrl: String? = null,
    val callType: String,
    val status: String,
    val outgoing: Boolean,
    val durationMs: Long = 0,
    val createdAt: String,
    val endedAt: String? = null
)
