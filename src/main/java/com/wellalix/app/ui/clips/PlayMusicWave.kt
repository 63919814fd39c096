/*
 * Starts a "wave" playback session: it gets credentials, builds a queue from personal
 * recommendations, liked tracks or the given chart list, resolves a stream for the first entry and
 * hands the whole queue to EntertainmentMediaService. The caller's state holders supply liked ids,
 * tab and library, and only playingId and playingTrackState are written, after playback starts.
 * Every outcome, success or failure, is reported through onToast.
 */
package com.wellalix.app.ui.clips

import android.content.Context
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.entertainment.EntQueueItem
import com.wellalix.app.entertainment.EntertainmentMediaService
import kotlinx.coroutines.withTimeout

/**
 * Each failing stage ends the function early with a toast, and anything thrown outside the wrapped
 * calls reaches the final catch.
 */
private suspend fun playMusicWave(
    ctx: Context,
    api: QchatApi,
    tracks: List<MusicTrackDto>,
    ymTracks: MutableState<List<MusicTrackDto>>,
    likedTracks: MutableState<List<String>>,
    activeTab: MutableState<String>,
    playingId: MutableState<String>,
    playingTrackState: MutableState<MusicTrackDto?>,
    onToast: (String) -> Unit,
) {
    onToast("Загружаю волну…")
    try {
        val creds = runCatching { ymCred(api) }
        creds.exceptionOrNull()?.let { err ->
            onToast(err.message ?: "Нет токена Яндекса")
            return
        }
        val (uid, token) = creds.getOrThrow()

        // A timeout or any error yields an empty list, so the liked-track fallback takes over
        // instead of aborting.
        val personal = runCatching { withTimeout(12_000) { personalTracks(uid, token) } }
            .getOrElse { emptyList() }
        // waveSource stays empty when neither personal nor liked tracks exist, and it drives both
        // the top-up condition and the final label.
        var waveSource = if (personal.isNotEmpty()) "session" else ""
        val wavePool = personal.toMutableList()
        if (wavePool.isEmpty()) {
            val liked = ymTracks.value.filter { likedTracks.value.contains(it.id) }
            if (liked.isNotEmpty()) {
                wavePool += liked.shuffled()
                waveSource = "likes"
            }
        }
        // Top up personal recommendations with chart and liked tracks, up to 40.
        if (wavePool.size < 40 && waveSource == "session") {
            val pool = ((if (tracks.isNotEmpty()) tracks else ymTracks.value) +
                ymTracks.value.filter { likedTracks.value.contains(it.id) }).distinctBy { it.id }
            for (t in pool.shuffled()) {
                if (wavePool.size >= 40) break
                // Example: 25 personal tracks leave room for 15 more; ids already in the pool are
                // skipped, so fewer are added if the pool runs short.
                if (wavePool.none { it.id == t.id }) wavePool += t
            }
        }

        // When wavePool is empty the liked filter is empty too, so the else branch ends up with
        // tracks, or the whole library if tracks is empty.
        val queue = when {
            wavePool.isNotEmpty() -> wavePool
            activeTab.value == "liked" && tracks.isNotEmpty() -> tracks
            else -> ymTracks.value.filter { likedTracks.value.contains(it.id) }
                .takeIf { it.isNotEmpty() }
                ?: tracks.ifEmpty { ymTracks.value }
        }
        if (queue.isEmpty()) {
            onToast("Пока нет треков для волны — откройте чарт")
            return
        }

        // The pool keeps its order (recommendation order, or the likes already shuffled above),
        // and only fallback queues are shuffled here.
        val ordered = if (wavePool.isNotEmpty()) queue else queue.shuffled()
        val first = ordered.first()
        val r = runCatching { withTimeout(10_000) { ym(api, first.id) } }
        r.exceptionOrNull()?.let {
            onToast(it.message ?: "Нет аудио")
            return
        }
        val resolved = r.getOrThrow()

        // Relative paths are made absolute, and a null or blank result stops before anything is
        // queued.
        val streamUrl = (if (resolved.streamUrl.startsWith("http")) resolved.streamUrl else absUrl(resolved.streamUrl))
            ?.takeIf { it.isNotBlank() }
            ?: run {
                onToast("Нет аудио")
                return
            }

        val queueParams = ordered.map { t ->
            val playUrl = when {
                t.id == resolved.id -> streamUrl
                t.streamUrl.startsWith("http") -> t.streamUrl
                else -> absUrl(t.streamUrl) ?: ""
            }
            EntQueueItem(
                id = t.id,
                url = playUrl,
                title = t.title,
                artist = t.artist,
                coverUrl = absUrl(t.coverUrl),
                live = false
            )
        }

        // queueIndex is 0 because the resolved track is always the first one in ordered.
        EntertainmentMediaService.play(
            context = ctx,
            url = streamUrl,
            title = resolved.title,
            artist = resolved.artist,
            service = "music",
            live = false,
            mediaId = resolved.id,
            liked = likedTracks.value.contains(resolved.id),
            thumbUrl = absUrl(resolved.coverUrl),
            queue = queueParams,
            queueIndex = 0
        )
        playingId.value = resolved.id
        playingTrackState.value = resolved
        // The label names the pool source and appends the queue length, e.g. "Моя волна ·
        // персональная · 40".
        val lead = when {
            wavePool.isNotEmpty() && waveSource == "likes" -> "Моя волна · из «Мне нравится» · "
            wavePool.isNotEmpty() -> "Моя волна · персональная · "
            else -> "Моя волна · микс по чарту · "
        }
        onToast("$lead${ordered.size}")
    } catch (e: Exception) {
        // Messages are cut to 120 characters for the toast.
        onToast(e.message?.take(120) ?: "Не удалось запустить волну")
    }
}
