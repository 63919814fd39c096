package com.wellalix.app.ui.moderator

internal class ChatRowKey(
    private val chatRows: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonObject>>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        // i must be a valid index into chatRows.value, or this throws.
        val row = chatRows.value[i]
        // Different prefixes keep id-based and index-based keys from colliding.
        val idVal = row.longNum("id")
        // Rows without a valid id fall back to an index-based key
        return if (idVal > 0) "c-$idVal" else "c-idx-$i"
    }
}
