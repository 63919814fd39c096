/*
 * Decodes a like flag and a like count, with both fields required in the JSON.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GalleryLikeResponse(
    val liked: Boolean,
    val likeCount: Int
)
