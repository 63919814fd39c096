/*
 * Replaces the stored archived-chat set with the given ids, written as decimal strings because the
 * preference holds a string set.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class ArchivedChatsSyncBlock(
    private val archivedIds: Set<Long>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPreferences.ARCHIVED_CHATS] = archivedIds.map { it.toString() }.toSet()
    }
}
