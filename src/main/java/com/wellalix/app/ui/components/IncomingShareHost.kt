/*
 * Shows a chat picker for content shared into the app from elsewhere and turns the choice into a
 * draft. When logged in, an effect reads the pending share from MainActivity and loads the current
 * user id and chat list into remembered state that drives ForwardPickerSheet. Forwarding consumes
 * the share, appends its text and the typed comment to that chat's saved draft, saves any URIs as
 * draft attachments, requests composer focus and opens the chat. Dismissing tells the activity to
 * dismiss the share and hides the sheet.
 */
package com.wellalix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.wellalix.app.MainActivity
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.media.DraftAttachStore
import com.wellalix.app.share.IncomingShare
import com.wellalix.app.ui.ChatNavArgs

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Шаринг медиа из других приложений

@Composable
fun IncomingShareHost(
    isLoggedIn: Boolean,
    onOpenChat: (Long, String, String) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope()
    // Looked up once and kept across recompositions.
    val deps = remember {
        EntryPointAccessors.fromApplication(
            context.applicationContext,
            IncomingShareDeps::class.java
        )
    }
    var pending by remember { mutableStateOf<IncomingShare?>(null) }
    var chats by remember { mutableStateOf<List<ChatDto>>(emptyList()) }
    var chatsLoading by remember { mutableStateOf(false) }
    var currentUserId by remember { mutableStateOf(0L) }

    // Reruns when the activity's share signal or the login state changes; without a MainActivity
    // the key is 0 and the effect exits early.
    LaunchedEffect(activity?.incomingShareSignal ?: 0, isLoggedIn) {
        if (!isLoggedIn) return@LaunchedEffect
        val act = activity ?: return@LaunchedEffect
        // The share is only read here; consuming or dismissing it happens later in the sheet
        // callbacks.
        val share = act.peekIncomingShare() ?: return@LaunchedEffect
        pending = share
        chatsLoading = true
        // Any failure falls back to 0L, which the member lookup below then compares against.
        currentUserId = runCatching {
            deps.authRepository().getCurrentUser().first()?.id ?: 0L
        }.getOrDefault(0L)
        chats = runCatching {
            // A failed call or a null result leaves an empty list, so the sheet still opens.
            withContext(Dispatchers.IO) { deps.chatRepository().getChats().getOrNull() ?: emptyList() }
        }.getOrDefault(emptyList())
        chatsLoading = false
    }

    val share = pending
    if (share != null) {
        ForwardPickerSheet(
            chats = chats,
            currentUserId = currentUserId,
            isLoading = chatsLoading,
            onDismiss = {
                activity?.dismissIncomingShare()
                pending = null
            },
            onForward = { chat, _, comment ->
                val consumed = activity?.consumeIncomingShare() ?: share
                pending = null
                // On the main thread whatever the scope's dispatcher: the draft's writes resume on IO
                // threads, and the navigation at the end must not run there.
                scope.launch(Dispatchers.Main) {
                    // Example: text " hi " and comment "ok" give "hi\nok"; blank text gives just
                    // "ok".
                    val combinedText = buildString {
                        if (consumed.text.isNotBlank()) append(consumed.text.trim())
                        if (comment.isNotBlank()) {
                            if (isNotEmpty()) append("\n")
                            append(comment.trim())
                        }
                    }
                    if (combinedText.isNotBlank()) {
                        val prefs = deps.appPreferences()
                        val existing = prefs.getDraft(chat.id)
                        // Appends rather than overwrites: an existing draft "d" becomes
                        // "d\nhi\nok".
                        val merged = if (existing.isNullOrBlank()) {
                            combinedText
                        } else {
                            "$existing\n$combinedText"
                        }
                        prefs.setDraft(chat.id, merged)
                    }
                    if (consumed.uris.isNotEmpty()) {
                        DraftAttachStore.get(context).save(chat.id, consumed.uris)
                    }
                    val other = chat.members.firstOrNull { it.id != currentUserId }
                    // Title falls back from a non-blank chat title to the other member's display
                    // name, then to "Чат".
                    val title = chat.title?.takeIf { it.isNotBlank() }
                        ?: other?.displayName ?: "Чат"
                    // A blank chat type is passed on as "private".
                    val type = chat.type.ifBlank { "private" }
                    ChatNavArgs.requestFocusComposer(chat.id)
                    onOpenChat(chat.id, title, type)
                }
            },
            isFiles = false,
            previewLabel = share.previewLabel,
            title = "Отправить в Qchat"
        )
    }
}
