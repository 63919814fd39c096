/*
 * Serializable request body carrying only the comment text, with no reply-target field.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateStatusCommentRequest(
    val body: String
)
