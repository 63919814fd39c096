package com.wellalix.app.ui.gallery

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun pickImage(
    busy: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    api: QchatApi,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    userId: Long,
    gallery: MutableState<ProfileGalleryDto?>
) {
    busy.value = true
    runCatching {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Не удалось прочитать файл")
        // Without a type from the resolver, the body is labelled image/jpeg.
        val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
        val part = MultipartBody.Part.createFormData(
            name = "file",
            filename = "gallery.jpg",
            body = bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        api.uploadGalleryPhoto(part)
        // Reload runs only after the upload returns without throwing.
        reload(loading, error, api, userId, gallery)
    }.onFailure {
        error.value = it.message
    }
    // Reached after success or failure, since runCatching absorbs any exception from the upload or
    // reload.
    busy.value = false
}
