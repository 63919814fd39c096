/*
 * Serializable track metadata, where absent fields default to empty strings, a zero duration, or a
 * null cover and album.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class YmTrackDto(
    val id: String = "",
    val title: String = "",
    val artist: String = "",
    val coverUrl: String? = null,
    val durationMs: Long = 0,
    val albumId: String? = null
)
