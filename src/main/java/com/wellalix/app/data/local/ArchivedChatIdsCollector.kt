/*
 * Turns each preferences snapshot into a set of archived chat ids and emits that set to the
 * wrapped downstream collector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ArchivedChatIdsCollector<T>(
    private val collector: FlowCollector<Set<Long>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // Entries that do not parse as Long are dropped, and a missing key emits an empty set.
        val ids = prefs[AppPreferences.ARCHIVED_CHATS].orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()
        collector.emit(ids)
    }
}
