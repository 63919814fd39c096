/*
 * Holds one chat for kotlinx.serialization, nesting UserDto members and MessageDto last and pinned
 * messages; only id and type lack defaults, so input omitting other fields still decodes.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Timestamps like updatedAt and mutedUntil stay raw strings; this class never parses them.
 */
@Serializable
data class ChatDto(
    val id: Long,
    val type: String,
    val title: String? = null,
    val avatarUrl: String? = null,
    val members: List<UserDto> = emptyList(),
    val lastMessage: MessageDto? = null,
    val unreadCount: Int = 0,
    val updatedAt: String? = null,
    val myRole: String? = null,
    val mutedUntil: String? = null,
    val isSecret: Boolean = false,
    val pinnedMessageId: Long? = null,
    val pinnedMessage: MessageDto? = null,
    val pinnedForEveryone: Boolean = false,
    val slug: String? = null,
    val inviteLink: String? = null,
    val description: String = "",
    val memberCount: Int = 0,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
)
