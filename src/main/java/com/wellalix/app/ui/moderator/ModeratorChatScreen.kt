/*
 * Shows a moderator one user's chat with a delete button on each message. A LaunchedEffect fetches
 * the messages as a raw JSON array, decodes every element into MessageDto and keeps the list in
 * remembered state. On each render, withDays turns that list into rows, inserting a day header
 * whenever the date part changes. A successful delete removes that id from the local list instead
 * of reloading, so the rows and headers are rebuilt from what remains.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.util.QchatTime
import kotlinx.coroutines.launch

/** Messages with a day label before each new day (by the date part of createdAt). */
private fun withDays(messages: List<MessageDto>): List<ModChatItem> = buildList {
    // Holds the label of the last header emitted, so a header is added only when the date changes.
    var day = ""
    messages.forEach { m ->
        val d = m.createdAt.take(10)
        // Headers depend on input order: days A, A, B give Day(A), Msg, Msg, Day(B), Msg, while A,
        // B, A give three headers with A repeated.
        if (d != day) { day = d; add(ModChatItem.Day(d)) }
        add(ModChatItem.Msg(m))
    }
}

/**
 * One chat of a user as a moderator sees it (route moderator_chat/{userId}/{chatId}): the last
 * page of messages, each of which the moderator can delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModeratorChatScreen(
    api: QchatApi,
    userId: Long,
    chatId: Long,
    userLabel: String,
    chatTitle: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val messages = remember { mutableStateOf<List<MessageDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on userId and chatId, so changing either cancels the running load and fetches again.
    LaunchedEffect(userId, chatId) {
        runCatching {
            // One element that fails to decode fails the whole block, so messages stay empty and
            // only error is set.
            parseJsonArray(api.moderatorMessages(userId, chatId)).map { ModJson.decodeFromJsonElement(MessageDto.serializer(), it) }
        }.onSuccess { messages.value = it }.onFailure { error.value = ApiErrors.message(it, "Ошибка") }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$userLabel · $chatTitle", maxLines = 1) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") } },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The error row is placed before the messages, so after a failed load it is the only
            // row shown.
            error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
            // withDays runs again on every recomposition of this content, so headers always match
            // the current list.
            items(withDays(messages.value)) { row ->
                when (row) {
                    is ModChatItem.Day -> Text(row.label, Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.labelMedium)
                    is ModChatItem.Msg -> Row(verticalAlignment = Alignment.CenterVertically) {
                        val m = row.message
                        Column(Modifier.weight(1f)) {
                            // The sender label falls back to userLabel when the message is from
                            // the inspected user, and otherwise to "id N".
                            Text(m.sender?.displayName ?: if (m.senderId == userId) userLabel else "id ${m.senderId}", style = MaterialTheme.typography.labelMedium)
                            // A blank body shows the message type instead, so bodiless messages
                            // still get visible text.
                            Text(m.body.ifBlank { m.type })
                            Text(QchatTime.formatSession(m.createdAt), style = MaterialTheme.typography.labelSmall)
                        }
                        TextButton(onClick = {
                            scope.launch {
                                // Removing only after success keeps the row on failure, and a day
                                // whose last message is deleted loses its header on the next
                                // render.
                                runCatching { api.moderatorDeleteMessage(chatId, m.id) }
                                    .onSuccess { messages.value = messages.value.filter { it.id != m.id }; context.toast("Удалено") }
                                    .onFailure { context.toast(ApiErrors.message(it, "Ошибка")) }
                            }
                        }) { Text("Удалить") }
                    }
                }
            }
        }
    }
}
