/*
 * Removes the stored drafts, muted, pinned and archived chat lists and call history, and leaves
 * every other preference key unchanged.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.clearAccountLocalData() {
    remove(AppPreferences.DRAFTS)
    remove(AppPreferences.MUTED_CHATS)
    remove(AppPreferences.PINNED_CHATS)
    remove(AppPreferences.ARCHIVED_CHATS)
    remove(AppPreferences.CALL_HISTORY)
}
