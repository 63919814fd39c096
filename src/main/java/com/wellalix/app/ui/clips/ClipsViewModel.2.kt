package com.wellalix.app.ui.clips

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.TvCatalogResponse
import com.wellalix.app.data.model.TvChannelsResponse
import com.wellalix.app.entertainment.EntertainmentMediaService
import com.wellalix.app.entertainment.YoutubeLocalStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlin.math.abs

class ClipsViewModel(
    private val appContext: Context,
    private val clipQuality: StateFlow<ClipQuality>,
) : ViewModel() {

    private var localPreviewFile: File? = null

    /** Persistent cache so the last catalog + channels open instantly next time. */
    private val tvCachePrefs: SharedPreferences =
        appContext.getSharedPreferences("tv_cache", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys and coerceInputValues let cached JSON decode even when its fields differ
     * from the current model.
     */
    private val json: Json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private val _state = MutableStateFlow(ClipsUiState())

    /**
     * Any read or decode failure yields null, which callers see as no cache.
     */
    private fun readCachedTvCatalog(): TvCatalogResponse? = runCatching {
        tvCachePrefs.getString("tv_catalog_json", null)
            ?.let { json.decodeFromString(TvCatalogResponse.serializer(), it) }
    }.getOrNull()

    private fun saveCachedTvCatalog(catalog: TvCatalogResponse) {
        runCatching {
            tvCachePrefs.edit()
                .putString("tv_catalog_json", json.encodeToString(TvCatalogResponse.serializer(), catalog))
                .putLong("tv_saved_at", System.currentTimeMillis())
                .apply()
        }
    }

    private fun readCachedTvChannels(country: String, group: String): TvChannelsResponse? = runCatching {
        tvCachePrefs.getString(tvChannelsKey(country, group), null)
            ?.let { json.decodeFromString(TvChannelsResponse.serializer(), it) }
    }.getOrNull()

    private fun saveCachedTvChannels(country: String, group: String, response: TvChannelsResponse) {
        runCatching {
            tvCachePrefs.edit()
                .putString(tvChannelsKey(country, group), json.encodeToString(TvChannelsResponse.serializer(), response))
                .putLong("tv_saved_at", System.currentTimeMillis())
                .apply()
        }
    }

    private fun clearLocalPreviewFile() {
        localPreviewFile?.let { file ->
            runCatching { if (file.exists()) file.delete() }
        }
        // The reference is dropped even when the delete fails.
        localPreviewFile = null
    }

    fun openClip(clip: ClipItemDto) {
        // In TV mode only TV clips open; elsewhere TV clips are ignored.
        val currentService = _state.value.service
        if (currentService == "tv") {
            if (!clip.service.equals("tv", ignoreCase = true)) return
        } else {
            if (clip.service.equals("tv", ignoreCase = true)) return
        }
        // Resume from the current background position, else from the saved history progress.
        val yt = _state.value.section == "youtube" && clip.service.equals("youtube", ignoreCase = true)
        var resumeSec = 0
        if (yt) {
            val nowPos = runCatching { EntertainmentMediaService.nowPositionSec() }.getOrDefault(0).coerceAtLeast(0)
            // Live background position wins only at 1 s or more; 0, including a failed lookup
            // coerced to 0, falls back to the saved history progress.
            resumeSec = if (nowPos >= 1) nowPos else YoutubeLocalStore.historyProgress(appContext, clip.videoId)
            // Stop background playback; one player at a time.
            runCatching { EntertainmentMediaService.stop(appContext) }
            // Record in Watch history with the resume position.
            YoutubeLocalStore.recordHistory(appContext, clip, resumeSec)
        }
        // Videos longer than a minute are regular (non-Shorts) YouTube videos.
        val durationSec = clip.durationSec
        // A null duration counts as short, so only a known length over 60 s marks a long video.
        val ytLongVideo = yt && durationSec != null && durationSec > 60
        // Non-YouTube opens reset the resume position to 0 and keep the current mute state.
        _state.update {
            it.copy(
                muted = if (yt) false else it.muted,
                playerOpen = true,
                activeClipId = clip.id,
                ytLongVideo = ytLongVideo,
                ytResumeSec = if (yt) resumeSec else 0,
            )
        }
    }

    /** Opens a YouTube video by id, building a minimal clip for it. */
    fun openYoutubeById(videoId: String) {
        val id = videoId.trim()
        // Ids shorter than 6 characters after trimming are ignored and nothing opens.
        if (id.length < 6) return
        val minimal = ClipItemDto(
            id = "yt_$id",
            service = "youtube",
            videoId = id,
            title = "YouTube",
            thumbnailUrl = "/api/clips/yt/thumb/$id",
            playerUrl = "/api/clips/yt/player/$id",
        )
        // Put the clip first in the feed, dropping other entries of the same video.
        _state.update {
            it.copy(
                service = "youtube",
                section = "youtube",
                items = listOf(minimal) + it.items.filter { c -> c.videoId != id },
                muted = false,
                playerOpen = true,
                activeClipId = minimal.id,
                ytLongVideo = false,
            )
        }
        runCatching { EntertainmentMediaService.stop(appContext) }
        // A fresh open by id always starts at 0 in history, unlike openClip, which resumes.
        YoutubeLocalStore.recordHistory(appContext, minimal, 0)
    }

    fun closePlayer() {
        _state.update {
            it.copy(
                playerOpen = false,
                activeClipId = null,
                ytLongVideo = false,
            )
        }
    }

    fun setYtPlaybackRate(rate: Float) {
        // Snaps any requested rate to the nearest entry of ytPlaybackRates, the first entry
        // winning a tie; 1.0 is used only if that list is empty.
        val r = ytPlaybackRates.minByOrNull { abs(it - rate) } ?: 1.0f
        _state.update { it.copy(ytPlaybackRate = r) }
    }

    fun cycleYtPlaybackRate() = setYtPlaybackRate(nextYtPlaybackRate(_state.value.ytPlaybackRate))

    // Hand the clip to the background media notification and close the in-app player.
    fun minimizeYtToMini(clip: ClipItemDto) {
        // Non-YouTube clips just close; nothing is handed to background playback.
        if (!clip.service.equals("youtube", ignoreCase = true)) { closePlayer(); return }
        val streamUrl = buildClipStreamUrl(clip, clipQuality.value, appContext)
        EntertainmentMediaService.play(
            context = appContext,
            url = streamUrl,
            title = clip.title.ifBlank { "YouTube" },
            artist = clip.channelTitle,
            service = "youtube",
            live = false,
            mediaId = clip.videoId,
            liked = YoutubeLocalStore.isLiked(appContext, clip.videoId),
            thumbUrl = absYtThumb(clip).ifBlank { null },
        )
        // Closing comes after play so the in-app player and the notification don't run together.
        closePlayer()
    }

}
