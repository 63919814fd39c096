/*
 * Serializable emoji reaction with its count; reactedByMe falls back to false when absent from
 * input.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ReactionDto(
    val emoji: String,
    val count: Int,
    val reactedByMe: Boolean = false
)
