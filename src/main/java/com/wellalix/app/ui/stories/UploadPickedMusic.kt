/*
 * Runs a music upload for the editor UI. It sets the uploading flag and clears the old error, then
 * does the read and upload on the IO dispatcher. On success it puts the track first in the list
 * and selects it in the draft. On failure it stores the error message.
 */
package com.wellalix.app.ui.stories

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StatusMusicTrackDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadPickedMusic(
    musicUploading: MutableState<Boolean>,
    musicError: MutableState<String>,
    context: Context,
    uri: Uri,
    api: QchatApi,
    musicTracks: MutableState<List<StatusMusicTrackDto>>,
    draft: MutableState<VideoEditorDraft>,
) {
    setMusicUploading(musicUploading, true)
    setMusicError(musicError, "")
    runCatching {
        withContext(Dispatchers.IO) { readAndUploadMusic(context, uri, api) }
    }.onSuccess { track ->
        // Put the uploaded track first, dropping any older entry with the same id, and select it
        setMusicTracks(musicTracks, listOf(track) + getMusicTracks(musicTracks).filter { it.id != track.id })
        setDraft(
            draft, getDraft(draft).copy(musicId = track.id),
        )
    }.onFailure { e -> setMusicError(musicError, e.message ?: "Не удалось загрузить музыку") }
    // runCatching keeps a failure from leaving this function, so this line runs after both success
    // and failure and clears the flag.
    setMusicUploading(musicUploading, false)
}
