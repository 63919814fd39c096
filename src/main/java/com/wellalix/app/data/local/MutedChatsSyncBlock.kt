/*
 * Replaces the stored muted-chat set with the given ids, written as decimal strings that
 * MutedChatIdsFlowCollector parses back.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class MutedChatsSyncBlock(
    private val mutedIds: Set<Long>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[AppPreferences.MUTED_CHATS] = mutedIds.map { it.toString() }.toSet()
    }
}
