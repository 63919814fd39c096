/*
 * Holds one decoded page of comments, a next-page token and error text.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * With these defaults, decoding still succeeds when any field is absent.
 */
@Serializable
data class YtCommentsResponse(
    val ok: Boolean = true,
    val nextPageToken: String? = null,
    val items: List<YtCommentDto> = emptyList(),
    val error: String? = null
)
