/*
 * Send callback for a chosen but not yet uploaded document: it takes the pending URI and caption,
 * clears that state, builds the API caption and passes everything to uploadUri with the chat,
 * reply and draft state.
 */
package com.wellalix.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.media.DraftAttachStore
import kotlinx.coroutines.CoroutineScope

/**
 * Uploads the pending document with its caption (prefixed by [nameHint] when they differ)
 * and resets the pending document state.
 */
internal class UploadPendingDocAction(
    private val nameHint: String,
    private val pendingDocUri: MutableState<Uri?>,
    private val pendingDocCaption: MutableState<String>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: ChatViewModel,
    private val draftAttachStore: DraftAttachStore,
    private val chatId: Long,
    private val uploadingMedia: MutableState<Boolean>,
    private val replyingTo: MutableState<MessageDto?>,
    private val draftAttachUris: MutableState<List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // With no pending document the call returns before touching any state.
        val u = pendingDocUri.value ?: return
        val caption = pendingDocCaption.value.trim()
        val nh = nameHint
        // Pending state is cleared before the upload starts, so observers see no pending document
        // from then on and a repeated invoke finds no URI.
        pendingDocUri.value = null
        pendingDocCaption.value = ""
        // The caption is trimmed, so whitespace alone counts as blank and sends an empty caption
        // without the name; with nameHint report.pdf, caption notes gives report.pdf, newline,
        // notes, and caption report.pdf gives just report.pdf.
        val combined = if (caption.isBlank()) "" else {
            if (caption == nh) caption else "$nh\n$caption"
        }
        uploadUri(
            scope = scope,
            context = context,
            snackbarHostState = snackbarHostState,
            viewModel = viewModel,
            draftAttachStore = draftAttachStore,
            chatId = chatId,
            uploadingMedia = uploadingMedia,
            replyingTo = replyingTo,
            draftAttachUris = draftAttachUris,
            uri = u,
            captionForApi = combined,
        )
    }
}
