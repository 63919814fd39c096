/*
 * Describes one action taken by an operator, optionally tied to a target user, chat and message.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class ModAuditEntryDto(
    val id: Long = 0,
    val at: String = "",
    val operatorId: Long = 0,
    val action: String = "",
    val targetUserId: Long? = null,
    val chatId: Long? = null,
    val messageId: Long? = null,
    val detail: String = ""
)
