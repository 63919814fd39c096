/*
 * Holds one call between a caller and a callee for kotlinx serialization, with optional chat, SDP
 * and display details.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Properties that default to null may be missing from decoded input, but the others must be
 * present or decoding fails.
 */
@Serializable
data class CallDto(
    val id: Long,
    val callerId: Long,
    val calleeId: Long,
    val chatId: Long? = null,
    val callType: String,
    val status: String,
    val sdpOffer: String? = null,
    val sdpAnswer: String? = null,
    val createdAt: String,
    val callerName: String? = null,
    val callerAvatarUrl: String? = null,
    val calleeName: String? = null,
    val calleeAvatarUrl: String? = null
)
