/*
 * Adds or removes a chat id, kept as its decimal string, in the locally pinned-chats string set.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyChatPinnedLocal(preferences: MutablePreferences, chatId: Long, pinned: Boolean) {
    // The stored set is copied into a mutable set before editing, so repeating the same call
    // changes nothing further.
    val set = (preferences[AppPreferences.PINNED_CHATS] ?: emptySet()).toMutableSet()
    val key = chatId.toString()
    if (pinned) set.add(key) else set.remove(key)
    preferences[AppPreferences.PINNED_CHATS] = set
}
