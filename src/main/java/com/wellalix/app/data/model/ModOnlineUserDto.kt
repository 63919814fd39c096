/*
 * Online user record where only id is required; a missing displayName decodes as empty and other
 * missing fields as null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModOnlineUserDto(
    val id: Long,
    val displayName: String = "",
    val username: String? = null,
    val avatarUrl: String? = null,
    val lastSeen: String? = null,
)
