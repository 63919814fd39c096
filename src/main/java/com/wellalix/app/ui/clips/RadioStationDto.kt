/*
 * Holds one radio station decoded with kotlinx.serialization, where absent fields fall back to
 * defaults. The bitrate stays a raw JSON element so bitrateKbps can read it whether the feed sent
 * a number or a string.
 */
package com.wellalix.app.ui.clips

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

@Serializable
data class RadioStationDto(
    val id: String,
    val title: String = "",
    val streamUrl: String = "",
    val logoUrl: String? = null,
    val bitrate: JsonElement? = null, // может прийти числом или строкой
    val tags: List<String> = emptyList(),
    val homepage: String? = null,
) {
    fun bitrateKbps(): Int? {
        // число напрямую, иначе пробуем разобрать строковое содержимое
        val p: JsonPrimitive = bitrate as? JsonPrimitive ?: return null

        return p.intOrNull ?: p.contentOrNull?.toIntOrNull()
    }
}
