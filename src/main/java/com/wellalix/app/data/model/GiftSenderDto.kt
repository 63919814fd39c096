/*
 * Holds a gift sender's optional id, display name and avatar URL for kotlinx serialization.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so absent keys still decode.
 */
@Serializable
data class GiftSenderDto(
    val id: Long? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null
)
