package com.wellalix.app.ui.clips

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.local.AppPreferences
import com.wellalix.app.data.local.ClipQuality
import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.entertainment.YoutubeLocalStore
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ClipsViewModel : ViewModel() {

    lateinit var _state: MutableStateFlow<ClipsUiState>
    private lateinit var prefs: AppPreferences
    private lateinit var appContext: Context
    private var localPreviewFile: File? = null
    private var prepareJob: Job? = null

    /** Порядок выдачи результатов поиска. */
    fun setYtSearchOrder(order: String) {
        // An unchanged order returns early, so the results are not wiped and reloaded for nothing.
        if (_state.value.ytSearchOrder == order) return
        // The page token is cleared so the reload starts from the first page.
        _state.update {
            it.copy(
                ytHubEntries = emptyList(),
                ytHubLoading = true,
                ytNextPageToken = "",
                ytSearchOrder = order,
            )
        }
        // Перезапрашиваем выдачу с новым порядком только если мы сейчас
        // в поиске.
        if (_state.value.ytMode == "search") {
            loadYoutubeHub()
        }
    }

    /** Фильтр длительности для поиска. */
    fun setYtSearchDuration(dur: String) {
        if (_state.value.ytSearchDuration == dur) return
        _state.update {
            it.copy(
                ytHubEntries = emptyList(),
                ytHubLoading = true,
                ytNextPageToken = "",
                ytSearchDuration = dur,
            )
        }
        if (_state.value.ytMode == "search") loadYoutubeHub()
    }

    /** Открывает/закрывает выбор региона; при открытии закрывает категории. */
    fun toggleYtRegionOpen() {
        _state.update {
            it.copy(
                ytRegionOpen = !it.ytRegionOpen,
                ytCatsOpen = if (!it.ytRegionOpen) false else it.ytCatsOpen,
            )
        }
    }

    /** Открывает/закрывает список категорий; при открытии закрывает выбор региона. */
    fun toggleYtCatsOpen() {
        _state.update {
            it.copy(
                ytRegionOpen = if (!it.ytCatsOpen) false else it.ytRegionOpen,
                ytCatsOpen = !it.ytCatsOpen,
            )
        }
    }

    /**
     * Очищает историю; если открыт режим history, перезагружаем его,
     * чтобы пустой список отобразился сразу.
     */
    fun clearYtHistory() {
        YoutubeLocalStore.clearHistory(appContext)
        if (_state.value.ytMode == "history") loadYoutubeHub()
    }

    /**
     * Подгружает следующую страницу ленты/поиска/подборки.
     * No-op, если секция не youtube, страница уже в полёте или
     * токена следующей страницы нет.
     */
    fun loadMoreYoutube() {
        val prev = _state.value
        if (prev.section != "youtube") return
        // A blank token means no further page. ytLoadingMore stops a second request while one is
        // in flight.
        if (prev.ytLoadingMore || prev.ytNextPageToken.isBlank()) return
        // history/likes/following не подгружаются постранично.
        if (prev.ytMode in setOf("history", "likes", "following")) return
        loadYoutubeHub(true)
    }

    fun setRubric(rubric: String) {
        if (_state.value.rubric == rubric) return
        // The cursor is cleared so loadFeed starts the new rubric from the top.
        _state.update { it.copy(rubric = rubric, hasMore = false, nextCursor = null) }
        loadFeed()
    }

    fun setTvCountry(country: String) {
        if (_state.value.tvCountry == country) return
        // A country change always resets tvGroup to "all".
        _state.update { it.copy(tvCountry = country, tvGroup = "all", hasMore = false, nextCursor = null) }
        loadFeed()
    }
    fun setTvGroup(group: String) {
        if (_state.value.tvGroup == group) return
        _state.update { it.copy(tvGroup = group, hasMore = false, nextCursor = null) }
        loadFeed()
    }
    fun toggleMute() = _state.update { it.copy(muted = !it.muted) }

    fun setShowQuality(show: Boolean) = _state.update { it.copy(showQuality = show) }

    fun setQuality(q: ClipQuality) {
        viewModelScope.launch {
            prefs.setClipQuality(q)
            _state.update { it.copy(showQuality = false) }
        }
    }

    // Подготовка клипа для статуса: скачиваем его локально для редактора.
    fun openToStatus(clip: ClipItemDto) {
        if (clip.service.equals("tv", true)) {
            _state.update { it.copy(actionError = "Прямой эфир нельзя сохранить в статус") }
            return
        }
        // Only one preparation runs at a time. The previous job is cancelled and its file dropped
        // before the state switches to the new clip, so a late result cannot land on the wrong
        // clip.
        prepareJob?.cancel()
        clearLocalPreviewFile()
        _state.update {
            it.copy(
                viewingClip = clip,
                clipPreparing = true,
                preparePct = 0,
                prepareStatus = "Подготавливаем клип на сервере…",
                prepareError = null,
                localClipUri = null,
                actionError = null,
            )
        }
        prepareJob = viewModelScope.launch {
            // The ticker is a child of prepareJob, so cancelling prepareJob stops it too. The
            // finally block stops it on success or failure.
            val ticker = launch { openToStatusTicker(this@ClipsViewModel) }
            try {
                val localFile = withContext(Dispatchers.IO) { openToStatusFile(this@ClipsViewModel, clip) }
                // The file is kept so clearLocalPreviewFile can remove it on the next
                // openToStatus.
                localPreviewFile = localFile
                _state.update {
                    it.copy(
                        clipPreparing = false,
                        preparePct = 100,
                        prepareStatus = "",
                        prepareError = null,
                        localClipUri = Uri.fromFile(localFile).toString(),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate. Otherwise the catch below would report a superseded
                // or cleared job as a prepare error and overwrite the state of the newer clip.
                throw e
            } catch (e: Exception) {
                val msg = e.message?.takeIf { it.isNotBlank() } ?: "Не удалось скачать клип для редактора"
                // preparePct -1 marks failure, apart from the 0..100 progress range.
                _state.update {
                    it.copy(
                        clipPreparing = false,
                        preparePct = -1,
                        prepareStatus = "",
                        prepareError = msg,
                    )
                }
            } finally {
                // Тикер статуса нужен только пока идёт подготовка.
                ticker.cancel()
            }
        }
    }
}
