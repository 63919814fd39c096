/*
 * Backs the story-creation screen. It loads sticker packs once when created, then publishes text,
 * smile or uploaded-media stories through ChatRepository. Each publish method reports its outcome
 * to a caller-supplied callback with a user-facing message. All publish paths share the publishing
 * flag, which is set true at the start and false after the callback returns. Media publishing has
 * two steps: the file is uploaded first, and its returned URL then feeds either video composition
 * or status creation.
 */
package com.wellalix.app.ui.stories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.data.model.VideoEditRecipeDto
import com.wellalix.app.data.repository.ChatRepository
import com.wellalix.app.util.CustomEmoji
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@HiltViewModel
class CreateStoryViewModel @Inject constructor(
    private val chatRepo: ChatRepository,
    private val api: QchatApi,
) : ViewModel() {

    private val _publishing = MutableStateFlow(false)
    val publishing: StateFlow<Boolean> = _publishing

    private val _stickerPacks = MutableStateFlow<List<StickerPackDto>>(emptyList())
    val stickerPacks: StateFlow<List<StickerPackDto>> = _stickerPacks

    init {
        viewModelScope.launch {
            // A failed sticker-pack fetch becomes an empty list, so the merge step still runs.
            val backend = chatRepo.getStickerPacks().getOrDefault(emptyList())
            // If merging with CustomEmoji throws, the screen falls back to the unmerged backend
            // list.
            _stickerPacks.value = try {
                CustomEmoji.mergePacks(backend)
            } catch (_: Throwable) {
                backend
            }
        }
    }

    fun publishText(text: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _publishing.value = true
            // Only surrounding whitespace is trimmed; blank text is not rejected here.
            val result = chatRepo.createStatus(type = "text", text = text.trim())
            result.fold(
                onSuccess = { onResult(true, "История опубликована") },
                onFailure = { onResult(false, it.message ?: "Не удалось опубликовать") },
            )
            // This runs after onResult returns, so the callback still sees publishing as true.
            _publishing.value = false
        }
    }

    /** Публикует выбранный смайл как историю-изображение по его адресу (без query-параметров), не загружая файл заново. */
    fun publishSmile(mediaUrl: String, caption: String = "", onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            _publishing.value = true
            val mediaKey = mediaUrl.substringBefore('?').trim()
            val result = chatRepo.createStatus(type = "image", text = caption.trim(), mediaUrl = mediaKey)
            result.fold(
                onSuccess = { _ ->
                    onResult(true, "Смайл опубликован")
                },
                onFailure = { onResult(false, it.message ?: "Не удалось опубликовать") },
            )
            _publishing.value = false
        }
    }

    fun publishMedia(
        type: String,
        bytes: ByteArray,
        mime: String,
        fileName: String,
        caption: String,
        edit: VideoEditRecipeDto? = null,
        onResult: (Boolean, String) -> Unit,
    ) {
        viewModelScope.launch {
            _publishing.value = true
            // If mime cannot be parsed, the media type is null and OkHttp sends the body without a
            // Content-Type.
            val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", fileName, body)
            chatRepo.uploadStatusMedia(part).fold(
                onSuccess = { mediaUrl ->
                    if (type == "video" && edit != null) {
                        // This path is taken only for a video with an edit recipe; here
                        // composeStatusVideo stands in for createStatus.
                        chatRepo.composeStatusVideo(mediaUrl, caption.trim(), edit).fold(
                            onSuccess = { onResult(true, "Видео опубликовано в статус") },
                            onFailure = { onResult(false, it.message ?: "Не удалось обработать видео") },
                        )
                    } else {
                        // Any other type, or a video without edits, is published directly with the
                        // uploaded URL.
                        chatRepo.createStatus(type = type, text = caption.trim(), mediaUrl = mediaUrl).fold(
                            onSuccess = { onResult(true, "История опубликована") },
                            onFailure = { onResult(false, it.message ?: "Не удалось опубликовать") },
                        )
                    }
                },
                onFailure = {
                    onResult(false, friendlyUploadError(it.message))
                },
            )
            _publishing.value = false
        }
    }

    private fun friendlyUploadError(raw: String?): String {
        // A null or blank message yields the generic upload-failure text.
        val msg = raw?.takeIf { it.isNotBlank() } ?: return "Не удалось загрузить файл"
        return when {
            // Checks run in order, so a message containing both "401" and "missing" gets the
            // session-expired text.
            msg.contains("401") || msg.contains("Unauthorized", ignoreCase = true) ->
                "Сессия истекла. Выйдите и войдите снова."
            msg.contains("MediaUploadResponse") || msg.contains("missing") ->
                "Ошибка сервера при загрузке. Обновите приложение."
            else -> msg
        }
    }

    /**
     * Exposes the injected api instance so callers outside the view model can use it.
     */
    fun editorApi(): QchatApi = api
}
