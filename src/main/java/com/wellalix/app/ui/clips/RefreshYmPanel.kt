/*
 * Resets the music panel to the chart tab with no playlist title or error, then reloads its
 * content through refreshYmTracks.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi

internal suspend fun refreshYmPanel(
    ymPlaylistTitle: MutableState<String?>,
    ymTab: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
    ymLinked: MutableState<Boolean>,
    query: MutableState<String>,
    api: QchatApi,
    ymSearchHint: MutableState<String>,
    ymTracks: MutableState<List<MusicTrackDto>>,
    likes: MutableState<List<String>>,
    ymShelves: MutableState<List<com.wellalix.app.data.model.YmShelfDto>>,
) {
    ymPlaylistTitle.value = null
    ymTab.value = "chart"
    error.value = null
    // Any failure from the reload is swallowed, so the panel keeps the reset values and whatever
    // was set before the failure.
    runCatching {
        refreshYmTracks(
            context, ymLinked, query, api, ymSearchHint, ymTracks,
            ymTab, likes, ymShelves, error,
        )
    }
}
