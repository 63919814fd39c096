/*
 * Serializable ICE candidate payload; sdpMid and sdpMLineIndex default to null when omitted.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallIceRequest(
    val candidate: String,
    val sdpMid: String? = null,
    val sdpMLineIndex: Int? = null
)
