package com.wellalix.app.ui.clips

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.model.TvGroupInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClipsViewModel : ViewModel() {
    private var feedJob: Job? = null
    private var feedSeq = 0
    private val api: QchatApi
    private val tvCachePrefs: SharedPreferences
    private val tvCacheTtlMs: Long

    private val _state = MutableStateFlow(ClipsUiState())
    val state: StateFlow<ClipsUiState> = _state
    val currentUserId: StateFlow<Long?>
    val clipQuality: StateFlow<ClipQuality>

    fun loadFeed(refresh: Boolean = false) {
        // The request is built from this snapshot, so later changes to section, service or filters
        // only apply on the next call.
        val current = _state.value
        if (current.section == "youtube" || current.section == "shorts") {
            loadYoutubeHub(refresh = refresh)
            return
        }
        // Each call takes a new sequence number; a response whose number is no longer the latest
        // is dropped, so a slow earlier request can't overwrite a newer one.
        val seq = ++feedSeq
        val service = current.service
        feedJob?.cancel()
        feedJob = viewModelScope.launch {
            // Already loaded TV channels stay visible while the list reloads.
            _state.update {
                it.copy(
                    items = if (service == "tv" && it.tvWarm) it.items else emptyList(),
                    loading = true,
                    error = null,
                )
            }
            if (service == "tv") {
                // A blank group is treated as "all", which is then sent as no group filter.
                val tvGroupKey = current.tvGroup.ifBlank { "all" }
                val cacheKey = current.tvCountry.ifBlank { "ru" }
                val cachedTv = readCachedTvChannels(cacheKey, tvGroupKey)
                val cacheSavedAt = tvCachePrefs.getLong("tv_saved_at", 0L)
                // Zero means nothing was saved yet. One timestamp covers every country and group
                // key.
                val cacheFresh = cacheSavedAt > 0L && System.currentTimeMillis() - cacheSavedAt <= tvCacheTtlMs
                if (cachedTv != null) {
                    val cachedCountry = cachedTv.country.ifBlank { current.tvCountry }
                    // Cached channels are shown at once; loading stays on only when the cache is stale.
                    _state.update {
                        it.copy(
                            tvGroups = cachedTv.groupInfos.ifEmpty { cachedTv.groups.map { group -> TvGroupInfo(group, TvCategoryLabels.ru(group)) } },
                            items = cachedTv.channels.map { tv -> tv.toClipItem(cachedCountry) }
                                .filter { item -> item.service.equals("tv", ignoreCase = true) },
                            loading = !cacheFresh,
                            tvWarm = true,
                        )
                    }
                }
                try {
                    val tv = api.tvChannels(
                        country = current.tvCountry.takeIf { it.isNotBlank() } ?: "ru",
                        group = tvGroupKey.takeIf { it.isNotBlank() && it != "all" },
                    )
                    // Results are also dropped if the user has left TV meanwhile; in that case the
                    // cache is not written either.
                    if (seq != feedSeq || _state.value.service != "tv") return@launch
                    saveCachedTvChannels(current.tvCountry.takeIf { it.isNotBlank() } ?: "ru", tvGroupKey, tv)
                    val tvCountry = tv.country.ifBlank { current.tvCountry }
                    val channels = tv.channels.map { channel -> channel.toClipItem(tvCountry) }
                        .filter { item -> item.service.equals("tv", ignoreCase = true) }
                    _state.update {
                        it.copy(
                            loading = false,
                            tvGroups = tv.groupInfos.ifEmpty { tv.groups.map { group -> TvGroupInfo(group, TvCategoryLabels.ru(group)) } },
                            items = channels,
                            error = if (channels.isEmpty()) {
                                if (current.tvGroup == "all") "Нет каналов в этой стране" else "Нет каналов в этой категории"
                            } else {
                                null
                            },
                        )
                    }
                } catch (t: Throwable) {
                    // On failure, channels already shown from the cache stay in items; only
                    // loading and error change.
                    if (seq != feedSeq || _state.value.service != "tv") return@launch
                    _state.update {
                        it.copy(loading = false, error = t.message ?: "Не удалось загрузить ТВ")
                    }
                }
                return@launch
            }
            try {
                val feed = api.clipsFeed(
                    service = service,
                    rubric = current.rubric,
                    limit = 120,
                    refresh = refresh,
                )
                // Stale or off-section responses are discarded just as for TV.
                if (seq != feedSeq || _state.value.service != service) return@launch
                // Only items of the requested service are kept, and TV items never enter the clip
                // feed.
                val filtered = feed.items.filter { it.service.equals(service, ignoreCase = true) && !it.service.equals("tv", ignoreCase = true) }
                _state.update {
                    it.copy(loading = false, items = filtered, error = if (filtered.isEmpty()) "Пока нет клипов в этой рубрике" else null)
                }
            } catch (t: Throwable) {
                if (seq != feedSeq || _state.value.service != service) return@launch
                _state.update {
                    it.copy(loading = false, error = t.message ?: "Не удалось загрузить ленту")
                }
            }
        }
    }

    fun editorApi(): QchatApi = api

}
