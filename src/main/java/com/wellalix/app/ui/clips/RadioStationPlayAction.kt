/*
 * Toggles radio playback for one station when invoked. If on is true, it stops the media service
 * and clears both playing states; otherwise it starts this station through
 * EntertainmentMediaService with a queue of every station that has a stream. playingId and
 * playingStation are set only after the play call returns.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.entertainment.EntQueueItem
import com.wellalix.app.entertainment.EntertainmentMediaService

internal class RadioStationPlayAction(
    private val on: Boolean,
    private val context: Context,
    private val station: RadioStationDto,
    private val onToast: (String) -> Unit,
    private val stations: List<RadioStationDto>,
    private val playingId: MutableState<String?>,
    private val playingStation: MutableState<RadioStationDto?>,
) : () -> Unit {

    override fun invoke() {
        if (on) {
            EntertainmentMediaService.stop(context)
            playingId.value = null
            playingStation.value = null
            return
        }
        val url = station.streamUrl
        // A blank stream cannot be played, so a toast is shown and the playing state stays as it
        // was.
        if (url.isBlank()) {
            onToast("Нет потока")
            return
        }
        // Joins at most two tags, e.g. [jazz, pop, rock] gives "jazz · pop"; a station with no
        // tags gets the default label.
        val subtitle = station.tags.take(2).joinToString(" · ").ifBlank { "Эфир" }
        // Queue of all stations that have a stream, so the player can switch between them
        val queue = stations.mapNotNull { item ->
            val streamUrl = item.streamUrl
            if (streamUrl.isBlank()) return@mapNotNull null
            EntQueueItem(
                id = item.id,
                url = streamUrl,
                title = item.title,
                artist = item.tags.take(2).joinToString(" · ").ifBlank { "Эфир" },
                coverUrl = absUrl(item.logoUrl),
                live = true,
            )
        }
        // A station missing from stations gives -1, which is clamped to 0 so playback starts at
        // the first queue entry.
        val index = queue.indexOfFirst { it.id == station.id }.coerceAtLeast(0)
        EntertainmentMediaService.play(
            context = context,
            url = url,
            title = station.title,
            artist = subtitle,
            service = "radio",
            live = true,
            mediaId = station.id,
            queue = queue,
            queueIndex = index,
        )
        playingId.value = station.id
        playingStation.value = station
    }
}
