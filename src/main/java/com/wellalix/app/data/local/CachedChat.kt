package com.wellalix.app.data.local

/**
 * payloadJson defaults to null, so callers may omit it.
 */
data class CachedChat(
    val id: Long,
    val type: String,
    val title: String?,
    val lastMessageBody: String?,
    val lastMessageTime: String?,
    val unreadCount: Int,
    val memberNames: String,
    val payloadJson: String? = null,
)
