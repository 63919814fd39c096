/*
 * Decoded clips feed for one service and rubric.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * When decoded, absent items and cached fields fall back to their defaults.
 */
@Serializable
data class ClipsFeedResponse(
    val service: String,
    val rubric: String,
    val items: List<ClipItemDto> = emptyList(),
    val cached: Boolean = false,
)
