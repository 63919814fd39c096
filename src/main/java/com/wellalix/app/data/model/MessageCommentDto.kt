/*
 * Holds one chat-message comment for kotlinx serialization, optionally nesting its author and the
 * comment it replies to.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * The user, replyToId and replyTo keys may be missing when decoding; they then default to null.
 */
@Serializable
data class MessageCommentDto(
    val id: Long,
    val messageId: Long,
    val chatId: Long,
    val userId: Long,
    val body: String,
    val replyToId: Long? = null,
    val createdAt: String,
    val user: CommentUserDto? = null,
    val replyTo: MessageCommentDto? = null
)
