package com.wellalix.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import com.wellalix.app.ui.games.DurakTableSheet
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The durak table a game bubble opened, live on the room's `durak_state` pushes; closing it keeps
 * the room dismissed, and the rematch at the end of a game invites this chat again ([invite] is
 * DurakInviteLambda).
 */
@Composable
internal fun ChatDurakTable(
    durakTable: MutableState<JsonObject?>,
    durakDismissedRoom: MutableState<String?>,
    viewModel: ChatViewModel,
    states: Flow<JsonObject>,
    invite: (Long) -> Unit,
) {
    val table = durakTable.value ?: return
    val me = viewModel.currentUserId.collectAsState().value
    DurakTableSheet(
        viewModel.api, table, me, states,
        onDismiss = {
            durakDismissedRoom.value = runCatching { table["roomId"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            durakTable.value = null
        },
        onRematch = { chatId -> invite(chatId ?: viewModel.chatId) },
    )
}
