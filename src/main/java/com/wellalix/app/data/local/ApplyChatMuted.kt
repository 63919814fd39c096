/*
 * Adds or removes a chat id, kept as its decimal string, in the muted-chats string set.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * A missing set starts empty, and muting an already muted id or unmuting an absent one leaves the
 * set unchanged.
 */
internal fun applyChatMuted(preferences: MutablePreferences, chatId: Long, muted: Boolean) {
    val set = (preferences[AppPreferences.MUTED_CHATS] ?: emptySet()).toMutableSet()
    val key = chatId.toString()
    if (muted) set.add(key) else set.remove(key)
    preferences[AppPreferences.MUTED_CHATS] = set
}
