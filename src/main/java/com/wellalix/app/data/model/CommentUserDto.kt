package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Краткое представление пользователя для комментария.
 */
@Serializable
data class CommentUserDto(
    val id: Long,
    val displayName: String = "",
    val username: String? = null,
    val avatarUrl: String? = null
)
