/*
 * Emits the muted chat ids from each preference snapshot as a set of longs.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

class MutedChatIdsFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Set<Long>>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Entries that do not parse as a long are dropped, so {"5", "x"} yields {5}; a missing key
        // yields an empty set.
        collector.emit(
                value[AppPreferences.MUTED_CHATS]
                ?.mapNotNull { id -> id.toLongOrNull() }
                ?.toSet()
                ?: emptySet(),
            )
    }
}
