/*
 * Uploads a picked file: reads its bytes on the IO dispatcher, rejects unreadable, empty or
 * oversized content with a snackbar, and otherwise sends it to the view model as a multipart
 * "file" part with a callback that reports the final status. The uploading flag stays true until
 * this function returns or throws.
 */
package com.wellalix.app.ui.favorites

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

@Suppress("LongParameterList")
suspend fun pickFileUpload(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    viewModel: FavoritesViewModel,
    uploading: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    uploading.value = true
    try {
        val bytes = withContext(Dispatchers.IO) { readUploadBytes(context, uri) }
        when {
            bytes == null || bytes.isEmpty() -> {
                snackbar.showSnackbar("Не удалось прочитать файл")
            }
            // 25 MB upload limit
            bytes.size > 26214400 -> {
                snackbar.showSnackbar("Файл слишком большой (макс. 25 МБ)")
            }
            else -> {
                val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                // Only the text after the last slash of the final path segment names the part; a
                // URI without one falls back to a fixed name.
                val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "file.bin"
                val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", fileName, body)
                viewModel.sendMedia(part, mime, fileName, uploadStatusCallback(scope, snackbar))
            }
        }
    } catch (err: Exception) {
        // A too-large file that readUploadBytes refuses before reading ends up here, and its
        // exception message is shown.
        snackbar.showSnackbar(err.message ?: "Ошибка загрузки")
    } finally {
        uploading.value = false
    }
}
