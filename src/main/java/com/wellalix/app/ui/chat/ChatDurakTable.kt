package com.wellalix.app.ui.chat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.ui.games.DurakInviteCard
import com.wellalix.app.ui.games.DurakRetiredBubble
import com.wellalix.app.ui.games.DurakTableSheet
import com.wellalix.app.ui.games.PlaygamaLaunch
import kotlinx.coroutines.CoroutineScope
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

/**
 * A durak room's game bubble. A room whose table I closed reopens through [DurakStateAction]; else
 * the invite card with the room's status, whose start opens the table ([DurakTableUpdateLambda]) and
 * whose decline drops the invite from the chat ([RemoveMessageLocallyLambda]). A room the server no
 * longer has offers the Playgama games instead ([OpenPlaygamaNewAction]).
 */
@Composable
internal fun ChatDurakInvite(
    roomId: String,
    message: MessageDto,
    viewModel: ChatViewModel,
    durakTable: MutableState<JsonObject?>,
    durakDismissedRoom: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    snackbarHostState: SnackbarHostState,
    onOpenPlaygama: (PlaygamaLaunch) -> Unit,
) {
    if (durakDismissedRoom.value == roomId) {
        TextButton(onClick = DurakStateAction(scope, durakDismissedRoom, context, durakTable, snackbarHostState)) { Text("Открыть стол") }
        return
    }
    val room = produceState<Result<JsonObject>?>(null, roomId) { value = runCatching { viewModel.api.durakState(roomId) } }.value ?: return
    if ((room.exceptionOrNull() as? retrofit2.HttpException)?.code() == 404) {
        DurakRetiredBubble(OpenPlaygamaNewAction(onOpenPlaygama, message))
        return
    }
    val status = room.getOrNull()?.get("status")?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }.orEmpty()
    DurakInviteCard(
        viewModel.api, roomId, message.id, status,
        onOpenTable = DurakTableUpdateLambda(durakTable, durakDismissedRoom),
        onInviteRemoved = RemoveMessageLocallyLambda(viewModel),
    )
}
