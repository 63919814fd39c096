/*
 * Serializable feedback payload tying a vote to a message ID; chatId defaults to 0 and note to
 * empty.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class QubiFeedbackRequest(
    val messageId: Long,
    val chatId: Long = 0,
    val vote: String,
    val note: String = "",
)
