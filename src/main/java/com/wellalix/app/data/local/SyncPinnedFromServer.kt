/*
 * Merges server pin ids into the stored pinned set and never removes local pins, so {"1","5"} plus
 * {5,7} becomes {"1","5","7"}.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

suspend fun syncPinnedFromServer(preferences: MutablePreferences, pinnedIds: Set<Long>) {
    val current = preferences[AppPreferences.PINNED_CHATS]?.toMutableSet() ?: mutableSetOf()
    pinnedIds.forEach { current.add(it.toString()) }
    preferences[AppPreferences.PINNED_CHATS] = current
}
