/*
 * Serializable request body holding only the text of a gallery comment.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateGalleryCommentRequest(
    val body: String,
)
