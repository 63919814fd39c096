/*
 * Serializable request body holding comment text plus an optional reply-target id that defaults to
 * null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateMessageCommentRequest(
    val body: String,
    val replyToId: Long? = null,
)
