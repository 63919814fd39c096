/*
 * Serializable profile style fields; each absent field becomes null, except profileTheme, which
 * falls back to "default".
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileStyleDto(
    val nameColor: String? = null,
    val avatarFrame: String? = null,
    val namePlate: String? = null,
    val profileLayout: String? = null,
    val profileCoverUrl: String? = null,
    val profileTheme: String? = "default"
)
