/*
 * Adds or removes a chat id, kept as a decimal string, in the archived-chats set.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setChatArchived(chatId: Long, archived: Boolean) {
    // Copies into a mutable set; a missing key starts empty, and repeated calls change nothing.
    val set = this[AppPreferences.ARCHIVED_CHATS].orEmpty().toMutableSet()
    val key = chatId.toString()
    if (archived) set.add(key) else set.remove(key)
    this[AppPreferences.ARCHIVED_CHATS] = set
}
