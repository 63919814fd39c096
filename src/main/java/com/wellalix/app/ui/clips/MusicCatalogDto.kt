/*
 * Serializable music catalog; fields absent from the input decode as version 1 and empty track and
 * genre lists.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable

@Serializable
data class MusicCatalogDto(
    val version: Int = 1,
    val tracks: List<MusicTrackDto> = emptyList(),
    val genres: List<MusicGenreDto> = emptyList()
)
