/*
 * Serializable wrapper for a list of tracks; a missing tracks field decodes as an empty list.
 */
package com.wellalix.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusMusicPackDto(
    val tracks: List<StatusMusicTrackDto> = emptyList(),
)
