package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/** One photo of a profile gallery. [isLiked] reads [likedByMe], so a like copied into one shows in both. */
@Serializable
data class ProfileGalleryPhotoDto(
    val id: Long,
    val mediaUrl: String = "",
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val likedByMe: Boolean = false,
    val createdAt: String? = null,
) {
    val isLiked: Boolean get() = likedByMe
}
