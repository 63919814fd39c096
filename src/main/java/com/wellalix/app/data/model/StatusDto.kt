/*
 * Holds one status entry with its owner, media link, expiry time and like, comment and view
 * counters.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization lets fields with defaults be absent from the input; decoding fails when a
 * field without a default is missing.
 */
@Serializable
data class StatusDto(
    val id: Long,
    val userId: Long,
    val type: String,
    val content: String,
    val mediaUrl: String? = null,
    val expiresAt: String,
    val createdAt: String,
    val user: UserDto? = null,
    val viewed: Boolean = false,
    val likeCount: Int = 0,
    val likedByMe: Boolean = false,
    val commentCount: Int = 0,
    val viewCount: Int = 0
)
