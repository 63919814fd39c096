/*
 * Serializable request body for creating a chat, where every field has a default so callers set
 * only what applies.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Left at its defaults, a request describes a private, non-secret chat with an empty member list.
 */
@Serializable
data class CreateChatRequest(
    val userId: Long? = null,
    val username: String? = null,
    val type: String = "private",
    val title: String? = null,
    val memberIds: List<Long> = emptyList(),
    val isSecret: Boolean = false,
    val slug: String? = null,
    val description: String? = null
)
