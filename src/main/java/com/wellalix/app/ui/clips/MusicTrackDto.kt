/*
 * Describes one music track that kotlinx.serialization can encode and decode.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; absent fields fall back to these defaults.
 */
@Serializable
data class MusicTrackDto(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val tags: List<String> = emptyList(),
    val streamUrl: String = "",
    val coverUrl: String? = null,
    val license: String? = null,
    val live: Boolean = false,
)
