/*
 * Serializable genre entry: id must be present, while a missing title decodes as an empty string.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

@Serializable
data class MusicGenreDto(
    val id: String,
    val title: String = ""
)
