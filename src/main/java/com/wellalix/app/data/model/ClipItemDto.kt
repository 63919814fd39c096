/*
 * Holds one video clip's identifiers, links, channel details and optional view, like and comment
 * counts as a serializable value.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, service, videoId, title and embedUrl are present; any other missing
 * key takes its default of empty text or null.
 */
@Serializable
data class ClipItemDto(
    val id: String,
    val service: String,
    val videoId: String,
    val title: String,
    val thumbUrl: String = "",
    val embedUrl: String,
    val watchUrl: String = "",
    val channelTitle: String = "",
    val channelId: String? = null,
    val publishedAt: String? = null,
    val durationSec: Int? = null,
    val description: String? = null,
    val viewCount: Long? = null,
    val likeCount: Long? = null,
    val commentCount: Long? = null
)
