package com.wellalix.app.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.media.DraftAttachStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sends a picked photo, video or file: copies it to the cache ([writeUploadFile], 200 MB limit),
 * uploads it through [ChatViewModel.sendMediaFile] as a message of the kind its MIME type names,
 * with [captionForApi] as its text, answering the message being replied to; the uri leaves the
 * chat's draft attachments once sent. Failures go to the snackbar. The returned job ends with the send.
 */
internal fun uploadUri(
    scope: CoroutineScope,
    context: Context,
    snackbarHostState: SnackbarHostState,
    viewModel: ChatViewModel,
    draftAttachStore: DraftAttachStore,
    chatId: Long,
    uploadingMedia: MutableState<Boolean>,
    replyingTo: MutableState<MessageDto?>,
    draftAttachUris: MutableState<List<Uri>>,
    uri: Uri,
    captionForApi: String,
): Job {
    val name = uriDisplayName(context, uri)
    val ext = name.substringAfterLast('.', "bin").lowercase()
    val mime = context.contentResolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    val type = when {
        mime.startsWith("image/") -> "image"
        mime.startsWith("video/") -> "video"
        mime.startsWith("audio/") -> "audio"
        else -> "file"
    }
    return scope.launch {
        uploadingMedia.value = true
        try {
            val file = writeUploadFile(context, ext, uri) ?: return@launch snackbarHostState.showSnackbar("Файл пуст").let {}
            viewModel.sendMediaFile(file, mime, name, replyingTo.value?.id, captionForApi, asVideoNote = false, messageType = type)
            replyingTo.value = null
            // the store renumbers the draft's files, so the state takes back what it kept
            if (uri in draftAttachUris.value) SaveDraftAttach(draftAttachStore, chatId, draftAttachUris.value - uri, draftAttachUris)()
        } catch (e: IllegalStateException) {
            snackbarHostState.showSnackbar(if (e.message == "TOO_LARGE") "Файл больше 200 МБ" else e.message ?: "Ошибка отправки")
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            snackbarHostState.showSnackbar(com.wellalix.app.data.api.ApiErrors.message(e, "Ошибка отправки"))
        } finally {
            uploadingMedia.value = false
        }
    }
}

/** The name a picked uri shows (its provider's display name, else the path's last segment). */
internal fun uriDisplayName(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
