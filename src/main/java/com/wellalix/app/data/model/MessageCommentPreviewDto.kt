/*
 * Serializable comment preview for one message; absent fields decode as zero comments, no
 * commenters and null views.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageCommentPreviewDto(
    val messageId: Long,
    val commentCount: Int = 0,
    val recentCommenters: List<CommentUserDto> = emptyList(),
    val channelViewCount: Int? = null
)
