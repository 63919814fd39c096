/*
 * Wraps openYmShelfItem to open a shelf item: the toast callback, the shared loading, error, track
 * list, playlist title, tab, query and search-hint state, and the item pass through unchanged and
 * in order, and its result is returned.
 */
package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.YmShelfItemDto

suspend fun openShelfItem(
    onToast: (String) -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String>,
    api: QchatApi,
    ymTracks: MutableState<List<MusicTrackDto>>,
    ymPlaylistTitle: MutableState<String>,
    ymTab: MutableState<String>,
    query: MutableState<String>,
    ymSearchHint: MutableState<String>,
    item: YmShelfItemDto,
) = openYmShelfItem(onToast, loading, error, api, ymTracks, ymPlaylistTitle, ymTab, query, ymSearchHint, item)
