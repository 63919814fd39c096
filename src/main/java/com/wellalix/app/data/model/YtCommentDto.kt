/*
 * Models a serializable comment whose replies nest as more comments of the same type.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; any missing field takes its default.
 */
@Serializable
data class YtCommentDto(
    val id: String,
    val author: String = "",
    val authorChannelId: String? = null,
    val text: String = "",
    val likeCount: Int = 0,
    val publishedAt: String? = null,
    val replyCount: Int = 0,
    val replies: List<YtCommentDto> = emptyList(),
)
