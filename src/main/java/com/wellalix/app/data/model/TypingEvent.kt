/*
 * Records whether a user is typing in a chat; a missing activity decodes as "text", and missing
 * star fields decode as null.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class TypingEvent(
    val chatId: Long,
    val userId: Long,
    val isTyping: Boolean,
    val activity: String = "text",
    val starsCharge: Int? = null,
    val starsAfter: Int? = null,
    val starsFree: Boolean? = null
)
