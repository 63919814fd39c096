package com.wellalix.app.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AlbumCaptionComposer
import com.wellalix.app.ui.components.MediaCaptionComposer
import com.wellalix.app.ui.components.PhotoEditorDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/**
 * The attach actions that go beyond one picked file ([uploadUri]): a photo from the camera opens
 * [PhotoEditorDialog] (with its view-once switch in a private chat) and leaves through
 * [sendPickedMedia], as several gallery photos do after [AlbumCaptionComposer] (whose photos open
 * the editor) and one picked photo or video after [MediaCaptionComposer]; a video recorded by the
 * camera app goes out through [VideoRecordedHandler].
 */
internal class ChatMediaPicks(
    private val context: Context,
    private val captureTarget: MutableState<File?>,
    private val showVideoRecorder: MutableState<Boolean>,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val captureVideo: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pickPhotos: ManagedActivityResultLauncher<String, List<Uri>>,
    private val send: (List<Uri>, String, Boolean, Boolean) -> Unit,
    private val upload: (Uri, String) -> Unit,
    private val single: MutableState<Triple<Uri, String, Boolean>?>,
    private val pendingCamera: MutableState<(() -> Unit)?>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    fun camera() = withCamera { takePicture.launch(newCaptureUri("jpg")) }

    fun recordVideo() = withCamera {
        showVideoRecorder.value = true
        captureVideo.launch(newCaptureUri("mp4"))
    }

    /** The camera app opens only with the CAMERA permission the manifest declares; a refusal or a failure is told. */
    private fun withCamera(open: () -> Unit) {
        val tryOpen: () -> Unit = {
            try {
                open()
            } catch (e: Exception) {
                scope.launch { notifyCameraOpenFailed(snackbarHostState, e) }
            }
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) tryOpen()
        else {
            pendingCamera.value = tryOpen
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    fun gallery() = pickPhotos.launch("image/*")

    /** The attach sheet's picks: several go out as one album with the caption, one photo or video opens its preview first. */
    fun sendFromSheet(uris: List<Uri>, asVideo: Boolean, caption: String) {
        if (uris.size > 1) send(uris, caption, false, asVideo) else uris.forEach { pickedOne(it, caption, asVideo) }
    }

    /** A photo or video opens its caption preview; any other file goes out at once. */
    private fun pickedOne(uri: Uri, caption: String, asVideo: Boolean) {
        val mime = pickedMime(context, uri)
        if (asVideo || mime.startsWith("image/") || mime.startsWith("video/")) single.value = Triple(uri, caption, asVideo)
        else upload(uri, caption)
    }

    /** The camera app writes into a cache file shared through the app's FileProvider. */
    private fun newCaptureUri(ext: String): Uri {
        val file = File(File(context.cacheDir, "camera").apply { mkdirs() }, "capture_${System.currentTimeMillis()}.$ext")
        captureTarget.value = file
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}

/** The launchers and pre-send dialogs of [ChatMediaPicks]; the composer's text is the starting caption. */
@Composable
internal fun rememberChatMediaPicks(
    scope: CoroutineScope,
    context: Context,
    snackbarHostState: SnackbarHostState,
    viewModel: ChatViewModel,
    uploadingMedia: MutableState<Boolean>,
    replyingTo: MutableState<MessageDto?>,
    inputText: MutableState<String>,
    allowViewOnce: Boolean,
    upload: (Uri, String) -> Unit,
): ChatMediaPicks {
    val captureTarget = remember { mutableStateOf<File?>(null) }
    val showVideoRecorder = remember { mutableStateOf(false) }
    val editedPhoto = remember { mutableStateOf<Uri?>(null) }
    val albumUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // one photo or video waits in MediaCaptionComposer (caption, view-once) with its caption and asVideo
    val single = remember { mutableStateOf<Triple<Uri, String, Boolean>?>(null) }
    val send: (List<Uri>, String, Boolean, Boolean) -> Unit = { uris, caption, viewOnce, asVideo ->
        inputText.value = ""
        sendPickedMedia(scope, context, snackbarHostState, viewModel, uploadingMedia, replyingTo, uris, caption, viewOnce, asVideo)
    }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) editedPhoto.value = captureTarget.value?.let { Uri.fromFile(it) }
    }
    val captureVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        val file = captureTarget.value
        if (ok && file != null && file.length() > 0) {
            VideoRecordedHandler(scope, showVideoRecorder, viewModel, snackbarHostState, uploadingMedia, replyingTo)(file)
        } else {
            HideVideoRecorderAction(showVideoRecorder)()
        }
    }
    val pendingCamera = remember { mutableStateOf<(() -> Unit)?>(null) }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val open = pendingCamera.value
        pendingCamera.value = null
        if (granted) open?.invoke() else scope.launch { notifyCameraRequired(snackbarHostState) }
    }
    val pickPhotos = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.size == 1) {
            single.value = Triple(uris[0], inputText.value.trim(), false)
        } else if (uris.size > 1) {
            albumUris.value = uris
        }
    }
    editedPhoto.value?.let { uri ->
        PhotoEditorDialog(
            uri,
            onDismiss = { editedPhoto.value = null },
            onSend = { edited, caption, viewOnce ->
                editedPhoto.value = null
                send(listOf(edited), caption.orEmpty(), viewOnce, false)
            },
            showViewOnceToggle = allowViewOnce,
            initialCaption = inputText.value.trim(),
        )
    }
    single.value?.let { (uri, caption, asVideo) ->
        MediaCaptionComposer(
            uri, isVideo = asVideo || pickedMime(context, uri).startsWith("video/"), showViewOnceToggle = allowViewOnce,
            onDismiss = { single.value = null },
            onSend = { text, viewOnce ->
                single.value = null
                send(listOf(uri), text, viewOnce, asVideo)
            },
            initialCaption = caption,
        )
    }
    if (albumUris.value.isNotEmpty()) {
        AlbumCaptionComposer(
            albumUris.value,
            onDismiss = { albumUris.value = emptyList() },
            onSend = { items, caption, viewOnce ->
                albumUris.value = emptyList()
                send(items, caption.trim(), viewOnce, false)
            },
            initialCaption = inputText.value.trim(),
        )
    }
    return remember(takePicture, captureVideo, pickPhotos, cameraPermission) {
        ChatMediaPicks(
            context, captureTarget, showVideoRecorder, takePicture, captureVideo, pickPhotos, send, upload, single,
            pendingCamera, cameraPermission, scope, snackbarHostState,
        )
    }
}

/** A picked uri's MIME type: its provider's, else its name's extension's. */
private fun pickedMime(context: Context, uri: Uri): String = context.contentResolver.getType(uri)
    ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(uriDisplayName(context, uri).substringAfterLast('.', "").lowercase()).orEmpty()

/**
 * Copies [uris] through [loadAlbumFiles] (HEIC becomes JPEG; empty, unreadable and over-200 MB
 * items are dropped) and sends one as a single message, several as an album whose first item
 * carries [caption] and the reply; [viewOnce] marks each.
 */
internal fun sendPickedMedia(
    scope: CoroutineScope,
    context: Context,
    snackbarHostState: SnackbarHostState,
    viewModel: ChatViewModel,
    uploadingMedia: MutableState<Boolean>,
    replyingTo: MutableState<MessageDto?>,
    uris: List<Uri>,
    caption: String,
    viewOnce: Boolean,
    asVideo: Boolean,
) {
    scope.launch {
        uploadingMedia.value = true
        try {
            val files = withContext(Dispatchers.IO) { loadAlbumFiles(uris, context, asVideo) }
            val replyTo = replyingTo.value?.id
            if (files.isEmpty()) return@launch snackbarHostState.showSnackbar("Файл пуст или больше 200 МБ").let {}
            replyingTo.value = null
            if (files.size > 1) {
                viewModel.sendAlbumWithReplyBody(files, replyTo, caption, UUID.randomUUID().toString(), viewOnce)
            } else {
                val file = files.single()
                val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "image/jpeg"
                val type = if (mime.startsWith("video/")) "video" else "image"
                viewModel.sendMediaFileInternal(file, mime, file.name, replyTo, caption, true, type, null, null, viewOnce)
            }
        } finally {
            uploadingMedia.value = false
        }
    }
}
