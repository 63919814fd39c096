/*
 * Converts each preferences snapshot into a map from Long ids to draft strings by passing the raw
 * DRAFTS value to AppPreferences.parseDrafts.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class DraftsCollector<T>(
    private val collector: FlowCollector<Map<Long, String>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(appPreferences.parseDrafts(prefs[AppPreferences.DRAFTS]))
    }
}
