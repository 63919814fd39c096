/*
 * Serializable track record whose four fields have no defaults, so decoding fails if any of them
 * is missing.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusMusicTrackDto(
    val id: String,
    val title: String,
    val durationSec: Int,
    val url: String,
)
