package com.wellalix.app.ui.clips

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.entertainment.YoutubeLocalStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClipsViewModel(
    private val api: QchatApi,
    private val appContext: Context,
) : ViewModel() {
    private val _state = MutableStateFlow(ClipsUiState())
    val state: StateFlow<ClipsUiState> = _state

    private var feedJob: Job? = null
    private var feedSeq = 0

    fun loadCatalog() {
        viewModelScope.launch {
            _state.update {
                it.copy(
                    loadingCatalog = true,
                    error = null,
                )
            }
            // Мгновенно показать кэш каталога ТВ, пока идёт загрузка.
            val cachedTv = readCachedTvCatalog()
            // Shows the cached TV catalog before the network reply. The chosen country is kept
            // only if the cached list still contains it. Otherwise it falls back to the cached
            // default, and a blank default becomes "ru".
            if (cachedTv != null) {
                val cachedDefaultCountry = cachedTv.defaultCountry.ifBlank { "ru" }
                _state.update { current ->
                    val safeCachedCountry =
                        if (cachedTv.countries.any { it.id == current.tvCountry }) current.tvCountry else cachedDefaultCountry
                    current.copy(
                        tvCatalog = cachedTv,
                        tvCountry = safeCachedCountry,
                        tvCatalogFromCache = true,
                    )
                }
            }
            // Both catalogs are requested even if the first fails, and one after the other. Only
            // when both fail is an error shown, and its message comes from the clips failure.
            val clipsResult = runCatching { api.clipsCatalog() }
            val tvResult = runCatching { api.tvCatalog() }

            if (clipsResult.isFailure && tvResult.isFailure) {
                _state.update {
                    it.copy(
                        loadingCatalog = false,
                        error = clipsResult.exceptionOrNull()?.message ?: "Не удалось загрузить каталог",
                    )
                }
                // Leaves without loading the feed. Any cached TV catalog stays on screen with
                // tvCatalogFromCache still set.
                return@launch
            }

            val clips = clipsResult.getOrNull()
            val tv = tvResult.getOrNull()
            if (tv != null) {
                // Only a successful TV reply overwrites the cache, so a failed request never
                // replaces good cached data with nothing.
                saveCachedTvCatalog(tv)
            }

            val firstRubric = clips?.rubrics?.firstOrNull()?.id ?: "misc"
            val defaultCountry = tv?.defaultCountry?.takeIf { it.isNotBlank() } ?: "ru"

            // A failed half keeps its previous catalog but still resets its selection. Without
            // clips the rubric becomes "misc". Without TV the country becomes "ru", even if the
            // cached catalog had set another one.
            _state.update { current ->
                current.copy(
                    catalog = clips ?: current.catalog,
                    tvCatalog = tv ?: current.tvCatalog,
                    rubric = if (clips == null) firstRubric else if (clips.rubrics.any { it.id == current.rubric }) current.rubric else firstRubric,
                    tvCountry = if (tv == null) defaultCountry else if (tv.countries.any { it.id == current.tvCountry }) current.tvCountry else defaultCountry,
                    loadingCatalog = false,
                )
            }
            loadFeed()
        }
    }

    fun setSection(section: String) {
        // "shorts" is an alias for the youtube section. The no-op check runs after mapping, so
        // "shorts" while on youtube does nothing.
        val mapped = if (section == "shorts") "youtube" else section
        if (_state.value.section == mapped) return
        // Before any state change for the new section, the running feed job is cancelled and
        // feedSeq is advanced.
        feedJob?.cancel()
        feedSeq++
        when (mapped) {
            "films", "music", "radio" -> _state.update {
                it.copy(
                    section = mapped,
                    contentService = mapped,
                    tvChannels = emptyList(),
                    items = emptyList(),
                    loadingCatalog = false,
                    loading = false,
                    error = null,
                    loadingMore = false,
                    nextCursor = null,
                    endReached = false,
                )
            }
            "tv" -> {
                // Unlike the other branches, this one leaves tvChannels in place until loadFeed
                // replaces them.
                _state.update {
                    it.copy(
                        section = "tv",
                        contentService = "tv",
                        items = emptyList(),
                        loadingCatalog = false,
                        loading = true,
                        error = null,
                        loadingMore = false,
                        nextCursor = null,
                        endReached = false,
                    )
                }
                loadFeed()
            }
            else -> {
                _state.update {
                    it.copy(
                        section = "youtube",
                        contentService = "youtube",
                        tvChannels = emptyList(),
                        items = emptyList(),
                        loading = true,
                        error = null,
                        loadingMore = false,
                        nextCursor = null,
                        endReached = false,
                        ytRegionPickerOpen = false,
                        ytCategoryPickerOpen = false,
                    )
                }
                loadYoutubeHub()
            }
        }
    }

    fun setService(service: String) {
        when (service) {
            "youtube", "rutube", "tiktok" -> setSection("youtube")
            "tv" -> setSection("tv")
            else -> setSection(service)
        }
    }

    fun setYtMode(mode: String) {
        // Reselecting the current mode is ignored, except "search", which always reruns.
        if (_state.value.ytMode == mode && mode != "search") return
        _state.update {
            it.copy(
                items = emptyList(),
                loading = true,
                error = null,
                loadingMore = false,
                nextCursor = null,
                ytMode = mode,
                ytQueryDebounced = "",
                ytRegionPickerOpen = false,
                ytCategoryPickerOpen = false,
            )
        }
        loadYoutubeHub()
    }

    fun setYtQuery(q: String) {
        _state.update { it.copy(ytQuery = q) }
    }

    fun runYtSearch() {
        val query = _state.value.ytQuery.trim()
        // If the query holds a playlist id, it opens that playlist instead of running a text
        // search.
        val playlistId = YoutubeLocalStore.parsePlaylistId(query)
        _state.update {
            if (playlistId.isNotBlank()) {
                it.copy(
                    items = emptyList(),
                    loading = true,
                    error = null,
                    ytMode = "playlist",
                    ytQueryDebounced = "",
                    playlistHubId = playlistId,
                )
            } else {
                it.copy(
                    items = emptyList(),
                    loading = true,
                    error = null,
                    ytMode = "search",
                    ytQueryDebounced = "",
                    playlistHubId = "",
                )
            }
        }
        loadYoutubeHub()
    }

    fun setYtRegion(id: String) {
        // The store persists the region and returns a normalized id. The state takes that id, not
        // the raw argument.
        val normalized = YoutubeLocalStore.setRegion(appContext, id)
        _state.update {
            it.copy(
                items = emptyList(),
                loading = true,
                error = null,
                ytQueryDebounced = "",
                ytRegion = normalized,
                ytRegionPickerOpen = false,
            )
        }
        loadYoutubeHub()
    }

    fun setYtCategory(id: String) {
        // Picking a category always switches to popular mode.
        val normalized = YoutubeLocalStore.setCategoryId(appContext, id)
        _state.update {
            it.copy(
                items = emptyList(),
                loading = true,
                error = null,
                ytMode = "popular",
                ytQueryDebounced = "",
                ytCategory = normalized,
                ytCategoryPickerOpen = false,
            )
        }
        loadYoutubeHub()
    }

}
