/*
 * Serializable preview of one chat message; every field has a default, so decoding accepts absent
 * keys, leaving the ids null and the strings empty.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ModMessagePreviewDto(
    val chatId: Long? = null,
    val messageId: Long? = null,
    val senderId: Long? = null,
    val senderName: String = "",
    val type: String = "text",
    val snippet: String = "",
    val body: String = "",
    val createdAt: String = "",
    val deleted: Boolean = false
)
