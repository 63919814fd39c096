package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * createdAt and user may be absent from the payload; their defaults apply then.
 */
@Serializable
data class GalleryCommentDto(
    val id: Long,
    val photoId: Long,
    val userId: Long,
    val body: String,
    val createdAt: String = "",
    val user: UserDto? = null,
    /** Attachment the gallery screen draws under the comment, when there is one. */
    val mediaUrl: String? = null,
)
