/*
 * Serializable record holding an item's text or media content, optional source chat and message
 * references, pin state, and timestamps kept as strings.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, kind and createdAt; any other field missing from the input takes its
 * declared default.
 */
@Serializable
data class FavoriteDto(
    val id: Long,
    val kind: String,
    val title: String? = null,
    val body: String = "",
    val contentType: String = "text",
    val mediaUrl: String? = null,
    val sourceChatId: Long? = null,
    val sourceMessageId: Long? = null,
    val sourceLabel: String? = null,
    val isPinned: Boolean = false,
    val pinnedAt: String? = null,
    val createdAt: String
)
