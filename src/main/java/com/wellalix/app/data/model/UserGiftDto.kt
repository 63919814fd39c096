/*
 * Holds one gift a user owns, with display fields and optional links to its sender, chat message
 * and animation.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, absent keys take these defaults, so only id, giftKey, title and emoji must be
 * present.
 */
@Serializable
data class UserGiftDto(
    val id: Long,
    val giftKey: String,
    val title: String,
    val emoji: String,
    val accent: String = "#A855F7",
    val anonymous: Boolean = false,
    val note: String = "",
    val isPinned: Boolean = false,
    val createdAt: String = "",
    val sender: GiftSenderDto? = null,
    val chatId: Long? = null,
    val messageId: Long? = null,
    val animUrl: String? = null
)
