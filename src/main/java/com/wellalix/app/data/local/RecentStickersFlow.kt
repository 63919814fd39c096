/*
 * Adapts a Preferences flow into lists of recent sticker strings, passing the AppPreferences
 * instance on so each snapshot can be parsed.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentStickersFlow(
    private val flow: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(RecentStickersFlowCollector(collector, appPreferences))
    }
}
