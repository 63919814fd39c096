package com.wellalix.app.data.local

/**
 * createdAt is always a string; payloadJson is optional and defaults to null.
 */
data class CachedMessage(
    val id: Long,
    val chatId: Long,
    val senderId: Long,
    val type: String,
    val body: String,
    val mediaUrl: String?,
    val replyToId: Long?,
    val createdAt: String,
    val senderName: String?,
    val payloadJson: String? = null,
)
