/*
 * Reads a picked audio file fully into memory, uploads it as a multipart "file" part, and returns
 * the server's track record.
 */
package com.wellalix.app.ui.stories

import android.content.Context
import android.net.Uri

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StatusMusicTrackDto

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun readAndUploadMusic(
    context: Context,
    uri: Uri,
    api: QchatApi,
): StatusMusicTrackDto {
    // If the resolver gives no stream, this throws IllegalStateException instead of uploading
    // nothing.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("Не удалось прочитать файл".toString())
    // Uses the last path segment after any slash, or "music.mp3" when there is none.
    val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "music.mp3"
    val reqBody = bytes.toRequestBody("audio/*".toMediaTypeOrNull())
    val part = MultipartBody.Part.createFormData("file", fileName, reqBody)
    return api.uploadStatusMusic(part)
}
