/*
 * Flips one chat's pin inside the caller's edit transaction. Its decimal id string is removed if
 * present and added otherwise, and a missing set starts empty.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun togglePinnedChat(preferences: MutablePreferences, chatId: Long) {
    val current = preferences[AppPreferences.PINNED_CHATS]?.toMutableSet() ?: mutableSetOf()
    val key = chatId.toString()
    if (current.contains(key)) {
        current.remove(key)
    } else {
        current.add(key)
    }
    preferences[AppPreferences.PINNED_CHATS] = current
}
