/*
 * Keeps an editable list of at most three profile showcase blocks as Compose snapshot state, loads
 * it once from QchatApi, lets the UI edit, add and remove blocks, uploads a photo into one block
 * and saves the whole list back. Each network call runs on Dispatchers.IO inside viewModelScope,
 * and the block list is changed only after withContext returns. The loading and saving flags and
 * the message text are state for the screen to observe. Each block's index field is renumbered
 * 0..n-1 on load and on save, and uploadPhoto finds its target block by that field.
 */
package com.wellalix.app.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileShowcaseBlockDto
import com.wellalix.app.data.model.UpdateProfileShowcaseRequest
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ProfileShowcaseEditorViewModel @Inject constructor(
    val api: QchatApi,
) : ViewModel() {
    private val _blocks = mutableStateListOf<ProfileShowcaseBlockDto>()
    val blocks: SnapshotStateList<ProfileShowcaseBlockDto> get() = _blocks

    val loading: MutableState<Boolean> = mutableStateOf(false)
    val saving: MutableState<Boolean> = mutableStateOf(false)
    val message: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Set only when a load succeeds, so after a failure a later ensureLoaded call tries again.
     */
    private var loaded = false

    fun ensureLoaded() {
        // viewModelScope starts on Dispatchers.Main.immediate, so loading becomes true before
        // launch returns, and a second call blocks until the first finishes.
        if (loaded || loading.value) return
        viewModelScope.launch {
            loading.value = true
            val result = runCatching { withContext(Dispatchers.IO) { api.myShowcase() } }
            result.onSuccess { dto ->
                _blocks.clear()
                // Keeps the first three blocks and renumbers them, so server indices 2, 5, 7, 9
                // become 0, 1, 2.
                _blocks.addAll(dto.blocks.take(3).mapIndexed { i, b -> b.copy(index = i) })
                loaded = true
            }
            result.onFailure { message.value = showcaseErrorText(it) }
            loading.value = false
        }
    }

    fun updateBlock(idx: Int, block: ProfileShowcaseBlockDto) {
        // An index outside the list is ignored without a message.
        if (idx !in _blocks.indices) return
        _blocks[idx] = block
    }

    fun removeBlock(idx: Int) {
        if (idx !in _blocks.indices) return
        _blocks.removeAt(idx)
    }

    fun addBlock() {
        // This cap of three matches the number of blocks kept on load.
        if (_blocks.size >= 3) return
        // The new block's index is one past the highest, so it goes at the end and no two blocks
        // share an index, which uploadPhoto finds its block by.
        _blocks.add(ProfileShowcaseBlockDto(index = (_blocks.maxOfOrNull { it.index } ?: -1) + 1))
    }

    fun uploadPhoto(context: Context, uri: Uri, blockIdx: Int) {
        if (blockIdx !in _blocks.indices) return
        // The block's index field is read now, before the coroutine suspends, not its position in
        // the list.
        val picked = _blocks[blockIdx].index
        viewModelScope.launch {
            saving.value = true
            val res = runCatching {
                withContext(Dispatchers.IO) {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("Не удалось прочитать файл")
                    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
                    // Only the MIME string decides the extension, so image/webp is sent as
                    // showcase.jpg while the body keeps its real type.
                    val ext = if (type.contains("png")) "png" else "jpg"
                    val body = bytes.toRequestBody(type.toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("file", "showcase.$ext", body)
                    api.uploadShowcasePhoto(part)
                }
            }
            res.onSuccess { map ->
                val url = map["mediaUrl"] ?: map["url"]
                // Blocks removed during the upload move the picked one, so it is found again by its index.
                val at = _blocks.indexOfFirst { it.index == picked }
                // If the URL is blank or the block was removed, no block changes, but the success
                // message is still shown.
                if (!url.isNullOrBlank() && at >= 0) {
                    _blocks[at] = _blocks[at].copy(blockType = "photo", mediaUrl = url)
                }
                message.value = "Фото загружено"
            }.onFailure {
                message.value = it.message?.take(120) ?: "Не удалось загрузить фото"
            }
            saving.value = false
        }
    }

    fun save() {
        viewModelScope.launch {
            saving.value = true
            val res = runCatching {
                withContext(Dispatchers.IO) {
                    // List positions become the saved indices, so the gap addBlock can leave
                    // (indices 0 and 3) is saved as 0 and 1. Title and body are trimmed.
                    val fixed = _blocks.mapIndexed { i, b ->
                        b.copy(
                            index = i,
                            title = b.title.trim(),
                            body = b.body.trim(),
                        )
                    }
                    api.updateShowcase(UpdateProfileShowcaseRequest(blocks = fixed))
                }
            }
            res.onSuccess {
                message.value = "Витрина сохранена"
            }.onFailure {
                val msg = it.message.orEmpty()
                // A 404 is recognised only by that substring in the exception message.
                message.value = if (msg.contains("404")) {
                    "Не удалось сохранить — витрина недоступна на сервере"
                } else {
                    msg.take(120).ifBlank { "Не удалось сохранить" }
                }
            }
            saving.value = false
        }
    }
}

/**
 * Turns a load failure into message text: a 404 gets a fixed notice, and otherwise the message is
 * cut to 120 characters, with fallback used only when it is blank.
 */
private fun showcaseErrorText(e: Throwable, fallback: String = "Не удалось загрузить витрину"): String {
    val msg = e.message.orEmpty()
    return when {
        msg.contains("404") -> "Витрина недоступна на сервере — обновите приложение / сервер"
        msg.contains("HTTP") -> msg.take(120)
        else -> msg.take(120).ifBlank { fallback }
    }
}
