package com.wellalix.app.ui.clips

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.YtPageResponse
import com.wellalix.app.entertainment.YoutubeLocalStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClipsViewModel(
    private val api: QchatApi,
    private val appContext: Context,
) : ViewModel() {
    private val _state = MutableStateFlow(ClipsUiState())
    val state: StateFlow<ClipsUiState> = _state.asStateFlow()
    private var feedJob: Job? = null
    private var feedSeq = 0
    /**
     * Loads the YouTube feed for the current ytMode. append fetches the next page and merges it
     * into the current items; force clears the items at the start of a fresh load. Each call
     * cancels the previous load.
     */
    fun loadYoutubeHub(append: Boolean = false, force: Boolean = false) {
        val current = _state.value
        if (current.section != "youtube" && current.section != "shorts") {
            _state.update { it.copy(section = "youtube", tab = "youtube") }
        }
        // Each call takes a new sequence number. Before writing results, a job checks that its
        // number is still the latest, so an older load can never overwrite a newer one.
        val seq = ++feedSeq
        feedJob?.cancel()
        feedJob = viewModelScope.launch {
            // The snapshot is taken inside the job, after the section switch above, and every
            // branch reads its query and mode from it.
            val snap = _state.value
            // A blank next-page token becomes null, so an append then requests the first page
            // again; the merge by videoId below drops the repeated items.
            val pageToken = if (append) snap.ytNextPageToken.takeIf { it.isNotBlank() } else null
            // A fresh load keeps the current items unless it is forced to clear them
            when {
                !append -> {
                    _state.update {
                        it.copy(
                            section = "youtube",
                            tab = "youtube",
                            items = if (force) emptyList() else it.items,
                            videosFeedLoading = true,
                            error = null,
                        )
                    }
                }
                else -> {
                    _state.update {
                        it.copy(
                            videosLoadingMore = true,
                        )
                    }
                }
            }
            try {
                // When no region is set, "RU" is used. It also picks the localized default queries
                // below.
                val region = snap.ytRegion.ifBlank { "RU" }
                var list: List<ClipItemDto> = emptyList()
                var nextToken: String = ""
                when (snap.ytMode) {
                    "history" -> {
                        list = YoutubeLocalStore.listHistory(appContext)
                    }
                    "likes" -> {
                        list = YoutubeLocalStore.listLikes(appContext)
                    }
                    "channel" -> {
                        val cid = snap.ytChannelId
                        if (cid.isBlank()) {
                            _state.update {
                                it.copy(
                                    videosFeedLoading = false,
                                    videosLoadingMore = false,
                                    error = "Канал не выбран",
                                    items = emptyList(),
                                )
                            }
                            return@launch
                        }
                        val res = api.ytChannel(cid, pageToken = pageToken)
                        if (!res.channelTitle.isNullOrBlank()) {
                            _state.update { it.copy(ytChannelTitle = res.channelTitle) }
                        }
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                    "following" -> {
                        // Uses at most 8 followed channels with 6 videos each, so up to 48 items.
                        // The map keeps first-seen order and one entry per videoId.
                        val follows = YoutubeLocalStore.listFollows(appContext).take(8)
                        val merged = LinkedHashMap<String, ClipItemDto>()
                        for (f in follows) {
                            // A failing channel is skipped, the rest still load
                            val res = runCatching { api.ytChannel(f.channelId, maxResults = 6) }.getOrNull()
                            for (item in res?.items.orEmpty()) {
                                merged.putIfAbsent(item.videoId, normalizeYtClip(item))
                            }
                        }
                        list = merged.values.toList()
                        // This merged list has no paging, so appends load nothing new.
                        nextToken = ""
                    }
                    "playlist" -> {
                        val plId = snap.ytPlaylistId.ifBlank { YoutubeLocalStore.parsePlaylistId(snap.ytQuery) }
                        if (plId.isBlank()) {
                            _state.update {
                                it.copy(
                                    videosFeedLoading = false,
                                    videosLoadingMore = false,
                                    error = "Плейлист не выбран",
                                    items = emptyList(),
                                )
                            }
                            return@launch
                        }
                        val res = api.ytPlaylist(plId, pageToken = pageToken)
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                    "live" -> {
                        val q = snap.ytQuery.trim().ifBlank {
                            when (region) {
                                "RU" -> "прямой эфир"
                                "KZ" -> "тікелей эфир"
                                "US" -> "live"
                                "NL" -> "live nederland"
                                else -> "прямой эфир"
                            }
                        }
                        // A failed request is treated like an empty result, so the fallbacks below
                        // run in both cases.
                        var res: YtPageResponse? = runCatching {
                            api.ytLive(region, q, pageToken = pageToken)
                        }.getOrNull()
                        // Fall back to a live search, then to generic news streams
                        if (res == null || res.items.isEmpty()) {
                            res = runCatching {
                                api.ytSearch(
                                    query = q.ifBlank { "live" },
                                    regionCode = region,
                                    mode = "live",
                                    order = "relevance",
                                    pageToken = pageToken,
                                )
                            }.getOrNull()
                        }
                        if (res == null || res.items.isEmpty()) {
                            res = runCatching {
                                api.ytSearch(
                                    query = "news live",
                                    regionCode = region,
                                    mode = "live",
                                    order = "relevance",
                                    pageToken = null,
                                )
                            }.getOrNull()
                        }
                        list = res?.items.orEmpty().map { normalizeYtClip(it) }
                        nextToken = res?.nextPageToken ?: ""
                    }
                    "short" -> {
                        val userQ = snap.ytQuery.trim()
                        // Trending is used only for a fresh load with no query. Appends always go
                        // through the shorts search.
                        val useTrending = userQ.isBlank() && !append
                        if (useTrending) {
                            val catId = snap.ytCategoryId.takeIf { it.isNotBlank() }
                            val res = api.ytPopular(regionCode = region, categoryId = catId, maxResults = 40)
                            list = res.items
                                .map { normalizeYtClip(it) }
                                .filter { (it.durationSec ?: 0) <= 90 || it.durationSec == null }
                            // Too few short trending clips: fall through to the shorts search
                            if (list.size >= 6) {
                                // This early return skips the shared write below, so it needs its
                                // own staleness check.
                                if (seq != feedSeq) return@launch
                                _state.update {
                                    it.copy(
                                        videosFeedLoading = false,
                                        videosLoadingMore = false,
                                        error = null,
                                        items = list,
                                        ytNextPageToken = res.nextPageToken ?: "",
                                    )
                                }
                                return@launch
                            }
                        }
                        val baseQ = when (region) {
                            "RU" -> "shorts россия"
                            "NL" -> "shorts nederland"
                            "US" -> "shorts usa"
                            "KZ" -> "shorts қазақстан"
                            else -> "shorts россия"
                        }
                        val q = userQ.ifBlank { baseQ }
                        // The built-in query is sorted by date and a user query by relevance.
                        val order = if (userQ.isBlank()) "date" else "relevance"
                        val res = api.ytSearch(
                            query = q,
                            regionCode = region,
                            mode = "short",
                            order = order,
                            pageToken = pageToken,
                        )
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                    "search" -> {
                        val q = snap.ytQuery.trim()
                        if (q.isBlank()) {
                            _state.update {
                                it.copy(
                                    videosFeedLoading = false,
                                    videosLoadingMore = false,
                                    error = "Введите запрос или ссылку на плейлист",
                                    items = emptyList(),
                                )
                            }
                            return@launch
                        }
                        val plFromUrl = YoutubeLocalStore.parsePlaylistId(q)
                        if (plFromUrl.isNotBlank()) {
                            // Switching to playlist mode makes later appends page through the
                            // "playlist" branch rather than searching again.
                            _state.update {
                                it.copy(
                                    ytMode = "playlist",
                                    ytPlaylistId = plFromUrl,
                                )
                            }
                            val res = api.ytPlaylist(plFromUrl, pageToken = pageToken)
                            list = res.items.map { normalizeYtClip(it) }
                            nextToken = res.nextPageToken ?: ""
                        } else {
                            val res = api.ytSearch(
                                query = q,
                                regionCode = region,
                                mode = "all",
                                order = snap.ytSearchOrder,
                                videoDuration = snap.ytSearchDuration.takeIf { it != "any" },
                                pageToken = pageToken,
                            )
                            list = res.items.map { normalizeYtClip(it) }
                            nextToken = res.nextPageToken ?: ""
                        }
                    }
                    else -> {
                        val catId = snap.ytCategoryId.takeIf { it.isNotBlank() }
                        val res = api.ytPopular(region, categoryId = catId, pageToken = pageToken)
                        list = res.items.map { normalizeYtClip(it) }
                        nextToken = res.nextPageToken ?: ""
                    }
                }
                // A cancelled job can reach this point or the catch below. This check keeps its
                // results and its error from being written.
                if (seq != feedSeq) return@launch
                val merged = if (append) {
                    val prev = _state.value.items
                    val ids = prev.map { it.videoId }.toHashSet()
                    // ids.add is false for an ID already seen, so repeats from earlier pages or
                    // within this page are dropped. Blank IDs are also dropped, but only when
                    // appending. Example: prev A,B plus B,C,"" gives A,B,C.
                    prev + list.filter { it.videoId.isNotBlank() && ids.add(it.videoId) }
                } else {
                    list
                }
                _state.update {
                    it.copy(
                        section = "youtube",
                        tab = "youtube",
                        videosFeedLoading = false,
                        videosLoadingMore = false,
                        items = merged,
                        ytNextPageToken = nextToken,
                        error = if (merged.isEmpty()) {
                            // The message depends on the mode in the snapshot. A search that
                            // became a playlist still shows the generic message.
                            when (snap.ytMode) {
                                "history" -> "История пуста"
                                "likes" -> "Избранное пусто — нажмите ★ на ролике"
                                "following" -> "Нет роликов с подписок"
                                "live" -> "Сейчас нет прямых эфиров"
                                else -> "Ничего не найдено"
                            }
                        } else {
                            null
                        },
                    )
                }
            } catch (e: Exception) {
                // Cancellation of a superseded job also lands here as an exception, and this check
                // keeps it from clearing the newer feed.
                if (seq != feedSeq) return@launch
                _state.update {
                    it.copy(
                        items = if (append) it.items else emptyList(),
                        videosFeedLoading = false,
                        videosLoadingMore = false,
                        error = e.message ?: "YouTube временно недоступен",
                    )
                }
            }
        }
    }

}
