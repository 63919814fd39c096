/*
 * Serializable request body of five optional profile style strings, each defaulting to null when
 * not given.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileStyleRequest(
    val nameColor: String? = null,
    val avatarFrame: String? = null,
    val namePlate: String? = null,
    val profileLayout: String? = null,
    val profileTheme: String? = null,
)
