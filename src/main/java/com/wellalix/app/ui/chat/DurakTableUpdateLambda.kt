/*
 * Stores the newly received Durak table and clears the dismissed-room marker, so an earlier
 * dismissal no longer applies to this table.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class DurakTableUpdateLambda(
    private val durakTable: MutableState<JsonObject?>,
    private val durakDismissedRoom: MutableState<String?>,
) : Function1<JsonObject, Unit> {
    override fun invoke(it: JsonObject) {
        durakTable.value = it
        durakDismissedRoom.value = null
    }
}
