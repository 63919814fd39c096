/*
 * Serializable user record in which only id is required; a missing displayName decodes as empty
 * text, and a missing username or avatarUrl decodes as null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileGalleryDeniedUserDto(
    val id: Long,
    val displayName: String = "",
    val username: String? = null,
    val avatarUrl: String? = null,
)
