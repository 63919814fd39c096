package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.components.AlbumGalleryViewer
import com.wellalix.app.ui.components.AlbumMediaItem
import com.wellalix.app.ui.components.FullScreenImageViewer
import com.wellalix.app.ui.components.FullScreenVideoViewer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The full-screen viewers the chat's media taps open ([openChatMediaGallery]); their save button
 * puts the shown item into the phone's gallery ([ChatViewModel.saveMediaToGallery]) and says how
 * it went in the snackbar.
 */
@Composable
internal fun ChatMediaViewers(
    fullscreenImage: MutableState<Triple<String, String, Boolean>?>,
    fullscreenVideo: MutableState<Triple<String, String, Boolean>?>,
    fullscreenAlbum: MutableState<Triple<List<AlbumMediaItem>, Int, Boolean>?>,
    fullscreenSaveMessageId: State<Long?>,
    messages: State<List<MessageDto>>,
    viewModel: ChatViewModel,
    scope: CoroutineScope,
    context: Context,
    snackbarHostState: SnackbarHostState,
) {
    val save: (Long?) -> Unit = { id ->
        if (id != null) {
            scope.launch {
                val note = viewModel.saveMediaToGallery(context, id) ?: return@launch
                // the saver works off the main thread; its note is shown on it, as rememberSaveMediaToGallery does
                withContext(Dispatchers.Main) { snackbarHostState.showSnackbar(note) }
            }
        }
    }
    fullscreenImage.value?.let { (url, caption, allowSave) ->
        FullScreenImageViewer(
            imageUrl = url,
            caption = caption.ifBlank { null },
            allowSave = allowSave,
            onDismiss = { fullscreenImage.value = null },
            onSave = { save(fullscreenSaveMessageId.value) },
        )
    }
    fullscreenVideo.value?.let { (url, caption, allowSave) ->
        FullScreenVideoViewer(
            videoUrl = url,
            caption = caption.ifBlank { null },
            allowSave = allowSave,
            onDismiss = { fullscreenVideo.value = null },
            onSave = { save(fullscreenSaveMessageId.value) },
            messageId = fullscreenSaveMessageId.value ?: 0L,
        )
    }
    fullscreenAlbum.value?.let { (items, page, allowSave) ->
        AlbumGalleryViewer(items, page, allowSave, { fullscreenAlbum.value = null }) { item ->
            // the page's own message, found by its media address
            save(messages.value.firstOrNull { AlbumItemUrl(it) == item.url }?.id ?: fullscreenSaveMessageId.value)
        }
    }
}
