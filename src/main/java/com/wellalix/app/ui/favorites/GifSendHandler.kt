/*
 * Turns a picked GIF into an upload: its bytes are fetched on the IO dispatcher, wrapped as an
 * image/gif multipart part named "file", and passed to viewModel.sendMedia. The whole run happens
 * in one coroutine on the given scope, with uploadingState true from start to finish. The emoji
 * panel is hidden only after sendMedia has been called. Download and other exceptions are shown in
 * the snackbar.
 */
package com.wellalix.app.ui.favorites

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.wellalix.app.data.gif.GifItem
import com.wellalix.app.data.gif.GifRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class GifSendHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: FavoritesViewModel,
    private val uploadingState: MutableState<Boolean>,
    private val showEmojiState: MutableState<Boolean>,
) : (GifItem) -> Unit {
    override fun invoke(gif: GifItem) {
        scope.launch {
            uploadingState.value = true
            try {
                val repo = GifRepository(context.applicationContext)
                val bytes = withContext(Dispatchers.IO) {
                    repo.downloadBytes(gif.gifUrl)
                }
                // An empty download counts as failure; return@launch still runs the finally block.
                if (bytes.isEmpty()) {
                    snackbarHostState.showSnackbar("Не удалось скачать GIF")
                    return@launch
                }
                val body = bytes.toRequestBody("image/gif".toMediaTypeOrNull())
                // The file name comes from the GIF id, e.g. id 42 gives gif_42.gif.
                val file = MultipartBody.Part.createFormData("file", "gif_${gif.id}.gif", body)
                // The callback is not a suspend context, so a failure message needs a new
                // coroutine to show its snackbar.
                viewModel.sendMedia(file, "image/gif", "") { ok, msg ->
                    if (!ok) scope.launch { snackbarHostState.showSnackbar(msg) }
                }
                showEmojiState.value = false
            } catch (e: Exception) {
                snackbarHostState.showSnackbar(e.message ?: "Ошибка GIF")
            } finally {
                // Runs on every exit path, so the upload flag never stays set.
                uploadingState.value = false
            }
        }
    }
}
