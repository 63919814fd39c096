/*
 * Encodes a draft as the chat id and the text, joined by a unit-separator character.
 */
package com.wellalix.app.data.local

internal fun encodeDraftEntry(entry: Map.Entry<Long, String>): String {
    val chatId = entry.key
    val text = entry.value
    return "$chatId\u001f$text"
}
