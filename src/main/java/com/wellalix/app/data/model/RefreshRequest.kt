/*
 * Serializable payload pairing a refresh token with optional device fields that default to null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
    val deviceName: String? = null,
    val deviceModel: String? = null,
    val platform: String? = null,
)
