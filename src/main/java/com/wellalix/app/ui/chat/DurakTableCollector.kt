/*
 * Watches incoming JSON game-state objects and decides whether one becomes the Durak table shown
 * in this chat, writing the decision into shared Compose states. Each emit reads status, chatId
 * and roomId. A finished, cancelled or declined game clears a matching dismissal. Then a playing
 * game is shown only if no table is already shown and its room was not dismissed.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

internal class DurakTableCollector(
    private val chatId: Long,
    private val scope: CoroutineScope,
    private val durakDismissedRoom: MutableState<String?>,
    private val durakDismissedChat: MutableLongState,
    private val durakTable: MutableState<JsonObject?>,
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // runCatching turns a field that is present but not a JSON primitive into null instead of
        // throwing.
        val st = runCatching { value["status"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        val cid = runCatching { value["chatId"]?.jsonPrimitive?.longOrNull }.getOrNull()
        // A missing roomId becomes "", which never equals a null dismissed room.
        val room = runCatching { value["roomId"]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
        // Example: with dismissed room "r1", a "finished" update for "r1" clears the dismissal, so
        // a later "playing" update for "r1" can show again.
        if ((st == "finished" || st == "cancelled" || st == "declined") &&
            durakDismissedRoom.value == room) {
            durakDismissedRoom.value = null
            durakDismissedChat.longValue = 0L
        }
        if (st != "playing") return
        // A null chatId is not filtered out, so a table without a chat id shows in any chat.
        if (cid != null && cid != chatId) return
        // The first shown table stays until something else sets durakTable back to null.
        if (durakTable.value != null) return
        if (durakDismissedRoom.value == room) return
        durakTable.value = value
        // The room here differs from the dismissed one, so any older dismissal is dropped once a
        // new table appears.
        durakDismissedRoom.value = null
    }
}
