/*
 * Holds the favorites screen state and runs each user action through ChatRepository in
 * viewModelScope, folding each Result into the shared items flow. Load, add and edit keep items
 * sorted by createdAt, while pin replaces an item in place and delete filters it out, so neither
 * of those re-sorts. loading tracks only the list fetch, busy tracks text, media and edit saves,
 * and error is set only by load. All other actions report back through their onResult callback,
 * using a message from friendlyError.
 */
package com.wellalix.app.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.model.FavoriteDto
import com.wellalix.app.data.repository.ChatRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MultipartBody

@HiltViewModel
class FavoritesViewModel @Inject constructor(
    private val chatRepo: ChatRepository,
) : ViewModel() {

    private val _items = MutableStateFlow<List<FavoriteDto>>(emptyList())
    val items: StateFlow<List<FavoriteDto>> = _items

    /**
     * Starts true so the screen shows loading before the init-triggered load finishes.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    init {
        load()
    }

    /**
     * Replaces the whole list on success. On failure it keeps the previous items and only sets
     * error. loading is cleared after either branch, and with overlapping calls the first to
     * finish clears it.
     */
    fun load() {
        viewModelScope.launch {
            _loading.value = true
            chatRepo.getFavorites().fold(
                onSuccess = {
                    _items.value = it.sortedBy { m -> m.createdAt }
                    _error.value = null
                },
                onFailure = { _error.value = it.message },
            )
            _loading.value = false
        }
    }

    fun sendText(body: String, onResult: (Boolean, String) -> Unit) {
        // Blank input returns without ever calling onResult.
        if (body.isBlank()) return
        viewModelScope.launch {
            _busy.value = true
            chatRepo.createNoteFavorite(body.trim()).fold(
                onSuccess = {
                    _items.value = (_items.value + it).sortedBy { m -> m.createdAt }
                    onResult(true, "")
                },
                onFailure = { onResult(false, friendlyError(it.message)) },
            )
            _busy.value = false
        }
    }

    /**
     * Runs two requests in order: upload the part, then create a note pointing at the returned
     * URL. If the upload fails, no note is created. busy stays true across both requests.
     */
    fun sendMedia(part: MultipartBody.Part, mime: String, caption: String = "", onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            // The item counts as video if the server says so or the local mime starts with video/.
            // For example, mime video/mp4 with server type file still gets the video caption
            // fallback, but the note is created with the server's contentType unchanged.
            chatRepo.uploadFavoriteMedia(part).fold(
                onSuccess = { up ->
                    val ct = if (up.contentType == "video" || mime.startsWith("video/")) "video" else "image"
                    val text = caption.trim().ifBlank { if (ct == "video") "Видео" else "Фото" }
                    chatRepo.createNoteFavorite(text, contentType = up.contentType, attachmentUrl = up.url).fold(
                        onSuccess = {
                            _items.value = (_items.value + it).sortedBy { m -> m.createdAt }
                            onResult(true, "")
                        },
                        onFailure = { onResult(false, friendlyError(it.message)) },
                    )
                },
                onFailure = { onResult(false, friendlyError(it.message)) },
            )
            _busy.value = false
        }
    }

    fun updateNote(id: Long, body: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _busy.value = true
            // The edited item is removed and the returned one is appended, then the list is
            // re-sorted, so its position follows the returned createdAt.
            chatRepo.updateFavorite(id, body).fold(
                onSuccess = { updated ->
                    _items.value = (_items.value.filter { it.id != id } + updated).sortedBy { it.createdAt }
                    onResult(true, "Сохранено")
                },
                onFailure = { onResult(false, friendlyError(it.message)) },
            )
            _busy.value = false
        }
    }

    /**
     * Unlike the save actions, this does not toggle busy.
     */
    fun delete(id: Long, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            chatRepo.deleteFavorite(id).fold(
                onSuccess = {
                    _items.value = _items.value.filter { it.id != id }
                    onResult(true, "Удалено")
                },
                onFailure = { onResult(false, friendlyError(it.message)) },
            )
        }
    }

    fun deleteMany(ids: List<Long>, onResult: (Boolean, String) -> Unit) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            var ok = 0
            // Deletes run one after another, and items shrink after each success, so ids that fail
            // stay in the list.
            ids.forEach { id ->
                chatRepo.deleteFavorite(id).fold(
                    onSuccess = {
                        ok++
                        _items.value = _items.value.filter { it.id != id }
                    },
                    onFailure = { /* продолжаем остальные */ },
                )
            }
            // For example, 3 ids with 2 successes gives the "of 3" form, while a single successful
            // id gives the message without a count.
            val msg = when {
                ok == ids.size && ids.size == 1 -> "Удалено"
                ok == ids.size -> "Удалено: $ok"
                ok == 0 -> "Не удалось удалить"
                else -> "Удалено: $ok из ${ids.size}"
            }
            // Reported as success if at least one deletion worked.
            onResult(ok > 0, msg)
        }
    }

    fun setPinned(id: Long, pinned: Boolean, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            chatRepo.pinFavorite(id, pinned).fold(
                onSuccess = { updated ->
                    _items.value = _items.value.map { if (it.id == id) updated else it }
                    onResult(true, if (pinned) "Закреплено" else "Откреплено")
                },
                onFailure = { onResult(false, friendlyError(it.message)) },
            )
        }
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * Checks run in order, so a message containing FavoriteDto or missing wins over a 401. Any
     * other non-blank message passes through unchanged, and null or blank gives the generic save
     * error.
     */
    private fun friendlyError(raw: String?): String {
        val t = raw.orEmpty()
        return when {
            "FavoriteDto" in t || "missing" in t ->
                "Сервер не поддерживает избранное. Обновите приложение и сервер."
            "401" in t || t.contains("Unauthorized", ignoreCase = true) ->
                "Сессия истекла. Войдите снова."
            t.isNotBlank() -> t
            else -> "Ошибка сохранения"
        }
    }
}
