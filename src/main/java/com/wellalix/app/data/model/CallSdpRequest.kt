/*
 * Pairs an SDP session description with its type string, serializable through
 * kotlinx.serialization.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CallSdpRequest(val type: String, val sdp: String)
