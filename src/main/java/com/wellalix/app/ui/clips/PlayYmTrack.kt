/*
 * Starts playback of one music track through EntertainmentMediaService, using the given track list
 * as its queue, then marks it as playing and saves it to history. A missing stream URL is resolved
 * first and relative URLs are made absolute. A resolve failure or a blank URL ends with a toast,
 * and no state is changed.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi

internal suspend fun playYmTrack(
    onToast: (String) -> Unit,
    tracks: List<MusicTrackDto>,
    context: Context,
    t: MusicTrackDto,
    api: QchatApi,
    likes: MutableState<List<String>>,
    playingId: MutableState<String>,
    playingTrack: MutableState<MusicTrackDto?>,
    ymTracks: MutableState<List<MusicTrackDto>>,
    history: MutableState<List<String>>,
) {
    // Resolve a stream URL only when the track has none yet.
    val r = runCatching {
        if (t.streamUrl.isNotBlank()) t
        else t.copy(
            streamUrl = com.wellalix.app.data.model.YmStreamDto(
                com.wellalix.app.data.ym.YmPlayUrlResolver.resolve(api, t.id)
            ).url
        )
    }
    // The resolver's exception is caught here, so its message, or a fallback text, is shown before
    // returning.
    val d = r.getOrElse { err ->
        onToast(err.message ?: "Нет аудио")
        return
    }
    // absUrl may return null, so the next check covers both null and blank.
    val url = if (d.streamUrl.startsWith("http")) d.streamUrl else absUrl(d.streamUrl)
    if (url.isNullOrBlank()) {
        onToast("Нет аудио")
        return
    }
    val qi = tracks.map { tr ->
        com.wellalix.app.entertainment.EntQueueItem(
            id = tr.id,
            url = when {
                // Only the chosen track uses the freshly resolved URL. Other tracks keep their own
                // URL, or an empty string if absUrl gives null, so the queue always has one item
                // per track.
                tr.id == d.id -> url
                tr.streamUrl.startsWith("http") -> tr.streamUrl
                else -> absUrl(tr.streamUrl) ?: ""
            },
            title = tr.title,
            artist = tr.artist,
            coverUrl = absUrl(tr.coverUrl),
            live = tr.live,
        )
    }
    // If d is not in tracks, indexOfFirst gives -1, which is coerced to 0.
    val idx = qi.indexOfFirst { it.id == d.id }.coerceAtLeast(0)
    com.wellalix.app.entertainment.EntertainmentMediaService.play(
        context = context,
        url = url,
        title = d.title,
        artist = d.artist,
        service = "music",
        live = false,
        mediaId = d.id,
        liked = d.id in likes.value,
        thumbUrl = absUrl(d.coverUrl),
        queue = qi,
        queueIndex = idx,
    )
    playingId.value = d.id
    playingTrack.value = d
    // Storing the resolved copy keeps its stream URL, so the next play of this track skips
    // resolving.
    ymTracks.value = ymTracks.value.map { if (it.id == d.id) d else it }
    // The id moves to the front without duplicates and the list is capped at 100, e.g. [a, b, c]
    // playing b gives [b, a, c].
    history.value = (listOf(d.id) + history.value.filter { it != d.id }).take(100).toMutableList()
    saveHistory(context, history.value)
}
