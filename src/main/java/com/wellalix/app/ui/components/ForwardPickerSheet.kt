package com.wellalix.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.model.ChatDto

/**
 * Picks the chat that something is sent to (a share from another app, a forwarded message): a
 * search over the chats, an optional comment, and a tap on a chat sends. [onForward] gets the
 * chat, whether the sender is hidden (never here) and the comment.
 */
@Composable
fun ForwardPickerSheet(
    chats: List<ChatDto>,
    currentUserId: Long,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onForward: (chat: ChatDto, hideSender: Boolean, comment: String) -> Unit,
    isFiles: Boolean = false,
    previewLabel: String? = null,
    title: String = if (isFiles) "Переслать файлы" else "Переслать",
) {
    var query by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    // A private chat has no title of its own: it is named after the other member.
    fun nameOf(chat: ChatDto): String = chat.title?.takeIf { it.isNotBlank() }
        ?: chat.members.firstOrNull { it.id != currentUserId }?.displayName ?: "Чат"
    val shown = remember(chats, query) {
        val q = query.trim().lowercase()
        if (q.isEmpty()) chats else chats.filter { nameOf(it).lowercase().contains(q) }
    }
    GlassCapsuleSheet(onDismiss = onDismiss, title = title) {
        if (!previewLabel.isNullOrBlank()) {
            Text(previewLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(horizontal = 16.dp))
        }
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            placeholder = ComposableSingletonsForwardPickerSheet.chatSearchPlaceholder,
            leadingIcon = ComposableSingletonsForwardPickerSheet.searchIcon,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        )
        if (isLoading) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else {
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                items(shown, key = { it.id }) { chat ->
                    Text(
                        nameOf(chat),
                        modifier = Modifier.fillMaxWidth().clickable { onForward(chat, false, comment) }.padding(horizontal = 20.dp, vertical = 14.dp),
                    )
                }
            }
        }
        OutlinedTextField(
            value = comment,
            onValueChange = { comment = it },
            placeholder = ComposableSingletonsForwardPickerSheet.commentPlaceholder,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }
}
