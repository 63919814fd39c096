/*
 * Wraps a list of message comment previews; a missing items field decodes as an empty list.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageCommentsPreviewResponse(
    val items: List<MessageCommentPreviewDto> = emptyList()
)
