package com.wellalix.app.ui.clips

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.YtPageResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClipsViewModel(internal val api: QchatApi) : ViewModel() {
    internal val _state = MutableStateFlow(ClipsUiState())
    val state: StateFlow<ClipsUiState> = _state

    fun appendRelatedFrom(clip: ClipItemDto, onAppended: (String?) -> Unit) {
        // While a fetch runs, further calls return without ever invoking onAppended.
        if (_state.value.ytRelatedLoading) return
        if (!clip.service.equals("youtube", true) || clip.videoId.isNullOrBlank()) {
            onAppended(null)
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(ytRelatedLoading = true) }
            val origin = clip
            // A thrown error counts as no related clips, which leads to the search fallback.
            val related = runCatching { api.ytRelated(origin.videoId, 12) }.getOrNull()
            // The toast reports the error of the last response that was used
            var response: YtPageResponse? = related
            var fromRec = related?.items.orEmpty().map { normalizeYtClip(it) }
                .filter { !it.videoId.isNullOrBlank() && it.videoId != origin.videoId }
            if (fromRec.isEmpty()) {
                // Fall back to a search by the first usable title / channel name
                val q = listOf(origin.title, origin.channelTitle)
                    .map { it.orEmpty().replace(Regex("[#@]"), " ").trim() }
                    .firstOrNull { it.isNotBlank() }
                    ?.take(48) ?: "shorts"
                var res2 = runCatching {
                    api.ytSearch(q, region = _state.value.ytRegion, type = "short", sort = "relevance", limit = 16)
                }.getOrNull()
                // Retries with every type only when the first search throws; an empty result is
                // kept as is.
                if (res2 == null) {
                    res2 = runCatching {
                        api.ytSearch(q, region = _state.value.ytRegion, type = "all", sort = "relevance", limit = 16)
                    }.getOrNull()
                }
                response = res2
                fromRec = res2?.items.orEmpty().map { normalizeYtClip(it) }
                    .filter { !it.videoId.isNullOrBlank() && it.videoId != origin.videoId }
            }
            // Read after the network calls, so clips appended in the meantime also count as
            // duplicates.
            val existing = _state.value.items.map { it.videoId }.toHashSet()
            val add = fromRec.filter { it.videoId !in existing }
            // Clears the loading flag in the same update that adds the items.
            _state.update { s ->
                s.copy(
                    ytRelatedLoading = false,
                    items = if (add.isEmpty()) s.items else s.items + add,
                )
            }
            // Gets the id of the first newly added clip, or null when nothing new was added.
            onAppended(add.firstOrNull()?.id)
            if (add.isEmpty()) {
                showToast(response?.error ?: "Похожих не найдено")
            }
        }
    }

    fun setLandscapeFullscreen(on: Boolean) {
        _state.update { it.copy(fullscreenLandscape = on) }
    }

}
