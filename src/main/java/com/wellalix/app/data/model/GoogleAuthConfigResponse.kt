package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

// Config Google SSO.
@Serializable
data class GoogleAuthConfigResponse(
    val enabled: Boolean = false,
    val clientId: String = ""
)
