/*
 * Describes one chat message as JSON handled by kotlinx.serialization, with a nested sender and
 * reactions, while media, reply, forward, album and scheduling data are optional.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Decoding needs id, chatId, senderId, type, body and createdAt because they have no defaults. The
 * view-once flag is also read from the key viewOnce, but it is written as isViewOnce.
 */
@Serializable
data class MessageDto(
    val id: Long,
    val chatId: Long,
    val senderId: Long,
    val type: String,
    val body: String,
    val mediaUrl: String? = null,
    val thumbUrl: String? = null,
    val mediaWidth: Int? = null,
    val mediaHeight: Int? = null,
    val replyToId: Long? = null,
    val replyToSenderId: Long? = null,
    val forwardedFromId: Long? = null,
    val forwardedFromName: String? = null,
    val isEncrypted: Boolean = false,
    val editedAt: String? = null,
    val createdAt: String,
    val isRead: Boolean = false,
    val readCount: Int = 0,
    val channelViewCount: Int? = null,
    val sender: UserDto? = null,
    val reactions: List<ReactionDto> = emptyList(),
    val scheduledAt: String? = null,
    val mediaGroupId: String? = null,
    val albumIndex: Int? = null,
    @JsonNames("viewOnce") val isViewOnce: Boolean = false,
    val viewOnceOpened: Boolean? = null
)
