/*
 * Emits the list parseRecentStickers builds from each snapshot's RECENT_STICKERS value.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Последние использованные стикеры */
class RecentStickersFlowCollector(
    private val collector: FlowCollector<List<String>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The raw value is null when the key is absent and is passed on as is.
        collector.emit(appPreferences.parseRecentStickers(value[AppPreferences.RECENT_STICKERS]))
    }
}
