/*
 * Serializable pair of a liked flag and a like count; neither field has a default, so both must be
 * present when decoding.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusLikeResponse(
    val liked: Boolean,
    val likeCount: Int,
)
