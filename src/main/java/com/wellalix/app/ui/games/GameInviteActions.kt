/*
 * Suspend helpers that accept or decline a Durak invite through the API. They report failures as a
 * short toast and clear the caller's busy flag when they finish.
 */
package com.wellalix.app.ui.games

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.ApiErrors
import com.wellalix.app.data.api.QchatApi
import kotlinx.serialization.json.JsonObject

internal suspend fun startDurakGame(
    api: QchatApi,
    roomId: String,
    onOpenTable: (JsonObject) -> Unit,
    inviteStatus: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
) {
    // runCatching also catches cancellation of the suspend call, so a cancelled start is shown as
    // an error toast rather than rethrown.
    runCatching {
        api.durakStart(roomId)
    }.onSuccess { table ->
        inviteStatus.value = "playing"
        onOpenTable(table)
    }.onFailure { Toast.makeText(context, ApiErrors.message(it), Toast.LENGTH_SHORT).show() }
    // busy is reset after either outcome, so the caller's button is re-enabled whether the request
    // succeeded or failed.
    busy.value = false
}

internal suspend fun declineDurakInvite(
    api: QchatApi,
    roomId: String,
    context: Context,
    messageId: Long,
    onInviteRemoved: ((Long) -> Unit)?,
    busy: MutableState<Boolean>,
) {
    runCatching {
        api.durakDecline(roomId)
    }.onSuccess {
        Toast.makeText(context, "Приглашение отменено", Toast.LENGTH_SHORT).show()
        // Only positive message ids are removed, so an invite with id 0 or below stays in the list
        // even after a successful decline.
        if (messageId > 0 && onInviteRemoved != null) onInviteRemoved(messageId)
    }.onFailure { Toast.makeText(context, ApiErrors.message(it), Toast.LENGTH_SHORT).show() }
    busy.value = false
}
