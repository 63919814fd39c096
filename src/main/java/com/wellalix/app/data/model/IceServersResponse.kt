package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** GET /api/calls/ice-servers. An empty list makes the group call fall back to a public STUN server. */
@Serializable
data class IceServersResponse(val iceServers: List<IceServerDto> = emptyList())

/** One ICE server entry; every URL becomes its own PeerConnection.IceServer. */
@Serializable
data class IceServerDto(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null,
)
