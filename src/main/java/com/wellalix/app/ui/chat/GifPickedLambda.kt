/*
 * Sends a GIF picked in the chat picker by launching a coroutine on the given scope. It first runs
 * ingestGifToUploads on the IO dispatcher and sends any URL it returns as uploaded media. Only a
 * null or blank URL leads to downloading the bytes and sending them as a multipart photo upload.
 * The reply target and emoji panel are cleared only after one of the two send calls.
 */
package com.wellalix.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.gif.GifItem
import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.model.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends a picked GIF: prefers the ingested URL, falls back to uploading the bytes. */
internal class GifPickedLambda(
    private val scope: CoroutineScope,
    private val viewModel: ChatViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val uploadingMedia: MutableState<Boolean>,
    private val gifRepo: GifRepository,
    private val replyingTo: MutableState<MessageDto?>,
    private val showEmoji: MutableState<Boolean>,
) : (GifItem) -> Unit {
    override fun invoke(gif: GifItem) {
        scope.launch {
            // Raised before any IO work starts; the finally block lowers it on every exit path,
            // including thrown exceptions.
            uploadingMedia.value = true
            try {
                val url: String? = withContext(Dispatchers.IO) {
                    ingestGifToUploads(gifRepo, gif)
                }
                // A null or blank URL from ingestion is the only case that falls back to uploading
                // the bytes.
                if (!url.isNullOrBlank()) {
                    viewModel.sendUploadedMedia(
                        url,
                        "gif",
                        "GIF",
                        replyingTo.value?.id,
                    )
                    replyingTo.value = null
                    showEmoji.value = false
                } else {
                    val bytes = withContext(Dispatchers.IO) {
                        downloadGifBytes(gifRepo, gif)
                    }
                    when {
                        // An empty array counts as a failed download, so the size check only sees
                        // non-empty data.
                        bytes.isEmpty() -> snackbarHostState.showSnackbar("Не удалось скачать GIF")
                        // 15 MiB upload limit
                        bytes.size > 15728640 ->
                            snackbarHostState.showSnackbar("GIF слишком большой")
                        else -> {
                            // The part name and file name follow the GIF id, for example an id of
                            // 42 gives gif_42.gif.
                            val body = bytes.toRequestBody("image/gif".toMediaTypeOrNull())
                            val part = MultipartBody.Part.createFormData(
                                "file", "gif_${gif.id}.gif", body,
                            )
                            viewModel.sendPhoto(
                                part,
                                replyingTo.value?.id,
                                "image/gif",
                                "gif_${gif.id}.gif",
                                "GIF",
                                "gif",
                            )
                            // The snackbar branches skip this reset, so the reply target and panel
                            // stay as they were.
                            replyingTo.value = null
                            showEmoji.value = false
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception from either path, including the send calls, shows its message, or a
                // fixed text when the message is null.
                snackbarHostState.showSnackbar(e.message ?: "Ошибка GIF")
            } finally {
                uploadingMedia.value = false
            }
        }
    }
}
