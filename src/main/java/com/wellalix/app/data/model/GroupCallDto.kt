/*
 * Serializable record of a group call in a chat; fields with defaults may be missing from decoded
 * input and then take 0, an empty list or an empty string.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupCallDto(
    val id: Long,
    val chatId: Long,
    val callType: String,
    val status: String,
    val createdBy: Long = 0,
    val participants: List<Long> = emptyList(),
    val createdAt: String = "",
)
