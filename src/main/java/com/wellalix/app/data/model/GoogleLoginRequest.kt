/*
 * Serializable login payload pairing a Google ID token with optional device details.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only idToken is required; device fields and totpCode default to null.
 */
@Serializable
data class GoogleLoginRequest(
    val idToken: String,
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val platform: String? = null,
    val totpCode: String? = null
)
