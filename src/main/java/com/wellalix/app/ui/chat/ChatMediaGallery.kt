package com.wellalix.app.ui.chat

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AlbumMediaItem
import com.wellalix.app.ui.components.buildSwipeGallery
import com.wellalix.app.ui.components.resolveMediaUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens a tapped photo or video of [msg] full screen: with other media in the chat, as a page of
 * the chat's swipe gallery ([fullscreenAlbum]: items, page, save allowed), else in the single
 * image or video viewer (url, caption, save allowed). A view-once item opens alone and can't be
 * saved. [fullscreenSaveMessageId] names the message the viewer's save button saves.
 */
internal fun openChatMediaGallery(
    fullscreenSaveMessageId: MutableState<Long?>,
    lastOpenMediaAt: MutableLongState,
    messages: State<List<MessageDto>>,
    fullscreenAlbum: MutableState<Triple<List<AlbumMediaItem>, Int, Boolean>?>,
    fullscreenVideo: MutableState<Triple<String, String, Boolean>?>,
    fullscreenImage: MutableState<Triple<String, String, Boolean>?>,
    msg: MessageDto,
    url: String?,
) {
    lastOpenMediaAt.longValue = System.currentTimeMillis()
    fullscreenSaveMessageId.value = msg.id
    val allowSave = !msg.isViewOnce
    val (items, page) = if (msg.isViewOnce) emptyList<AlbumMediaItem>() to 0 else buildSwipeGallery(readMessages(messages), msg, AlbumItemUrl)
    if (items.size > 1) {
        fullscreenImage.value = null
        fullscreenVideo.value = null
        fullscreenAlbum.value = Triple(items, items.indexOfFirst { it.url == url }.takeIf { it >= 0 } ?: page, allowSave)
        return
    }
    val target = url ?: return
    val caption = msg.body.takeIf { it !in setOf("Фото", "Видео") }.orEmpty()
    fullscreenAlbum.value = null
    if (msg.type == "video") {
        fullscreenImage.value = null
        fullscreenVideo.value = Triple(target, caption, allowSave)
    } else {
        fullscreenVideo.value = null
        fullscreenImage.value = Triple(target, caption, allowSave)
    }
}

/** The chat's messages as the screen last drew them. */
internal fun readMessages(messages: State<List<MessageDto>>): List<MessageDto> = messages.value

/**
 * A peer's view-once photo or video: the server hands its media out only in the answer to
 * POST chats/{id}/messages/{mid}/view-once, so it is opened there first, then shown through [open].
 */
internal fun openViewOnceMedia(
    scope: CoroutineScope,
    viewModel: ChatViewModel,
    snackbarHostState: SnackbarHostState,
    msg: MessageDto,
    open: (MessageDto, String?) -> Unit,
) {
    scope.launch {
        viewModel.openViewOnce(msg.id)
            .onSuccess { opened -> open(opened, resolveMediaUrl(opened.mediaUrl)) }
            .onFailure { snackbarHostState.showSnackbar(ApiErrors.message(it)) }
    }
}

/** A uri of MediaStore's video collection (content://media/…/video/…), whose MIME type a picker may leave out. */
internal fun isVideoContentUri(context: Context, uri: Uri): Boolean =
    uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == MediaStore.AUTHORITY &&
        ("video" in uri.pathSegments || context.contentResolver.getType(uri)?.startsWith("video/") == true)

/** Opens a downloaded attachment in an app that views its type, shared through the app's FileProvider. */
internal fun openDownloadedFile(context: Context, path: String) {
    val file = java.io.File(path)
    val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    runCatching {
        context.startActivity(
            android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(uri, mime)
                .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }.onFailure {
        android.widget.Toast.makeText(context, "Нет приложения для открытия файла", android.widget.Toast.LENGTH_SHORT).show()
    }
}
