/*
 * Collects room updates from a flow and keeps only those for this table's roomId. A matching
 * update replaces the shared raw JSON and clears any shown error.
 */
package com.wellalix.app.ui.games

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.model.DurakStateUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal class RoomStateCollector<T>(
    private val durakState: DurakStateUi,
    private val scope: CoroutineScope,
    private val raw: MutableState<JsonObject>,
    private val error: MutableState<String?>,
) : FlowCollector<JsonObject> {
    override suspend fun emit(value: JsonObject) {
        // A missing, JSON null or non-primitive roomId becomes an empty string instead of
        // throwing.
        val rid = value["roomId"]?.let { el ->
            runCatching { el.jsonPrimitive.contentOrNull }.getOrNull()
        }.orEmpty()
        // Only take updates that belong to this table
        if (rid == durakState.roomId) {
            raw.value = value
            // A fresh state for this room clears the last error message.
            error.value = null
        }
    }
}
