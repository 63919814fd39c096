/*
 * Lets the user send a piece of shared text into one of their chats or straight to a user.
 * EntShareSheet keeps the chat list, contacts, the typed query and the server's search results as
 * local state. It filters these into a chat list and a user list, which ShareSheetListContent
 * draws together with the scope, api, payload and chats list. sendToChat and sendToUser post the
 * payload text as a plain message and report through onToast. They close the sheet only on
 * success; sendToUser first creates a private chat when none is loaded.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.CreateChatRequest
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.ui.components.GlassCapsuleSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** What a radio station's or a film's share button hands to the share sheet: the message text with its link. */
data class EntSharePayload(val text: String)

/**
 * The in-app share sheet: my chats, filtered by the search, and while searching the users the
 * server finds; a tap sends [payload] there as a text message and closes the sheet.
 */
@Composable
internal fun EntShareSheet(payload: EntSharePayload, api: QchatApi, currentUserId: Long, onToast: (String) -> Unit, onDismiss: () -> Unit) {
    /**
     * Sends launched in this scope are cancelled if the sheet leaves composition before they
     * finish.
     */
    val scope = rememberCoroutineScope()
    /**
     * chats and contacts are filled by the one-time load below; searchUsers holds only the results
     * for the current query.
     */
    val chats = remember { mutableStateOf(emptyList<ChatDto>()) }
    val contacts = remember { mutableStateOf(emptyList<UserDto>()) }
    val query = remember { mutableStateOf("") }
    val searchUsers = remember { mutableStateOf(emptyList<UserDto>()) }
    /**
     * Runs once while the sheet is shown; on failure a toast appears and the lists keep whatever
     * they already hold.
     */
    LaunchedEffect(Unit) { runCatching { loadShareSheetData(api, chats, contacts) }.onFailure { onToast("Не удалось загрузить чаты") } }
    val q = query.value.trim()
    /**
     * Keyed by the trimmed query, so "ab " and "ab" are one key and no new search starts, while a
     * changed query restarts the effect. A blank query clears the results, and a failed search
     * yields an empty list.
     */
    LaunchedEffect(q) { searchUsers.value = if (q.isEmpty()) emptyList() else runCatching { api.searchUsers(q) }.getOrDefault(emptyList()) }
    /**
     * An empty query keeps every chat; otherwise the name from shareChatTitle must contain it,
     * ignoring case: "ан" matches "Анна". Duplicates by ShareSheetChatKey are dropped.
     */
    val filteredChats = chats.value.filter { q.isEmpty() || shareChatTitle(it, currentUserId).contains(q, ignoreCase = true) }.distinctBy(ShareSheetChatKey)
    /**
     * Contacts come first, so a user found in both lists keeps the contacts entry; the current
     * user never appears.
     */
    val users = (contacts.value + searchUsers.value).filter { it.id != currentUserId }.distinctBy { it.id }
    GlassCapsuleSheet(onDismiss = onDismiss, title = "Поделиться") {
        // Shows the text being shared, cut to two lines.
        Text(payload.text, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        OutlinedTextField(
            value = query.value,
            onValueChange = ShareSheetQueryChanged(query),
            placeholder = { Text("Чат или пользователь") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        )
        // Caps the list at 360 dp; longer lists scroll inside that height.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            // ShareSheetListContent returns a builder applied to this LazyListScope;
            // q.isNotEmpty() passes whether a search is running.
            ShareSheetListContent(filteredChats, q.isNotEmpty(), users, currentUserId, scope, api, payload, onToast, onDismiss, chats)(this)
        }
    }
}

/** A chat's name in the sheet: its title, else (a private chat) the other member's name. */
private fun shareChatTitle(chat: ChatDto, currentUserId: Long): String =
    chat.title?.takeIf { it.isNotBlank() } ?: chat.members.firstOrNull { it.id != currentUserId }?.displayName ?: "Чат #${chat.id}"

/**
 * One tappable line with the chat's name from shareChatTitle, ellipsised when long.
 */
@Composable
internal fun ShareChatRow(chat: ChatDto, currentUserId: Long, onClick: () -> Unit) {
    Text(
        shareChatTitle(chat, currentUserId),
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun ShareUserRow(user: UserDto, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp)) {
        Text(user.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A user with no username shows the name line only.
        user.username?.let { Text("@$it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
    }
}

/** Sends [payload] to the chat [targetChatId]; on success says where it went and closes the sheet. */
internal fun CoroutineScope.sendToChat(
    api: QchatApi,
    payload: EntSharePayload,
    onToast: (String) -> Unit,
    onDismiss: () -> Unit,
    targetChatId: Long,
    targetTitle: String,
) = launch {
    // Only the body is set. On failure the sheet stays open, so another target can be tried.
    runCatching { api.sendMessage(targetChatId, SendMessageRequest(body = payload.text)) }
        .onSuccess { onToast("Отправлено: $targetTitle"); onDismiss() }
        .onFailure { onToast("Не удалось отправить") }
}

/**
 * Sends [payload] to [targetUser] in our private chat, which is made first when there is none yet
 * (and then joins [chats]).
 */
internal fun CoroutineScope.sendToUser(
    api: QchatApi,
    payload: EntSharePayload,
    chats: MutableState<List<ChatDto>>,
    currentUserId: Long,
    onToast: (String) -> Unit,
    onDismiss: () -> Unit,
    targetUser: UserDto,
) = launch {
    runCatching {
        // Reuses a loaded private chat that holds both the target and me. Without one, createChat
        // is called with the target's id, and the new chat is put first in chats so a later share
        // to the same user finds it.
        val chat = chats.value.firstOrNull { c -> c.type == "private" && c.members.any { it.id == targetUser.id } && c.members.any { it.id == currentUserId } }
            ?: api.createChat(CreateChatRequest(userId = targetUser.id)).also { chats.value = listOf(it) + chats.value }
        // A failure in creation or sending lands in onFailure; if creation worked but sending
        // failed, the new chat still stays in chats.
        api.sendMessage(chat.id, SendMessageRequest(body = payload.text))
    }
        .onSuccess { onToast("Отправлено: ${targetUser.displayName}"); onDismiss() }
        .onFailure { onToast("Не удалось отправить") }
}
