/*
 * Serializable request pairing a message ID with a target chat ID; hideForwardHeader defaults to
 * false.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForwardMessageRequest(
    val targetChatId: Long,
    val messageId: Long,
    val hideForwardHeader: Boolean = false
)
