/*
 * Runs refreshYmTracks with the loading flag raised, and records the outcome in error: cleared on
 * success, set to the exception message on failure.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.YmShelfDto

private suspend fun loadYmMusic(loading: MutableState<Boolean>, context: Context, ymLinked: MutableState<Boolean?>, query: MutableState<String>, api: QchatApi, ymSearchHint: MutableState<String?>, ymTracks: MutableState<List<MusicTrackDto>>, ymTab: MutableState<String>, likes: MutableState<List<String>>, ymShelves: MutableState<List<YmShelfDto>>, error: MutableState<String?>) {
    loading.value = true
    runCatching {
        refreshYmTracks(
            context = context,
            ymLinked = ymLinked,
            query = query,
            api = api,
            ymSearchHint = ymSearchHint,
            ymTracks = ymTracks,
            ymTab = ymTab,
            likes = likes,
            ymShelves = ymShelves,
            error = error,
        )
    }.onSuccess {
        // A successful refresh clears any error left from an earlier attempt.
        error.value = null
    }.onFailure {
        // A throwable without a message leaves error null.
        error.value = it.message
    }
    // Reset after runCatching, so the flag drops whether the refresh succeeded or failed.
    loading.value = false
}
