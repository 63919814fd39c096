/*
 * Describes a channel summary that kotlinx.serialization can encode and decode.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only id and type are required when decoding; other absent fields take their defaults.
 */
@Serializable
data class ChannelPreviewDto(
    val id: Long,
    val type: String,
    val title: String? = null,
    val avatarUrl: String? = null,
    val slug: String? = null,
    val description: String = "",
    val memberCount: Int = 0,
    val isMember: Boolean = false
)
