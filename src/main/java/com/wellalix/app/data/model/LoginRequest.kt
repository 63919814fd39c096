package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

// ── Auth ──

@Serializable
data class LoginRequest(
    val email: String,
    val password: String,
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val platform: String? = null,
    val totpCode: String? = null
)
