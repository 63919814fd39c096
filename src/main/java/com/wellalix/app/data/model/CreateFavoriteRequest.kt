/*
 * Serializable data class carrying the fields sent when creating a favorite, with optional message
 * and media references.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so callers can pass only the fields relevant to each kind.
 */
@Serializable
data class CreateFavoriteRequest(
    val kind: String = "note",
    val title: String? = null,
    val body: String = "",
    val contentType: String? = null,
    val mediaUrl: String? = null,
    val chatId: Long? = null,
    val messageId: Long? = null,
    val sourceLabel: String? = null,
)
