/*
 * Converts each preferences snapshot into a call history list by passing the raw CALL_HISTORY
 * value to AppPreferences.parseCallHistory and emitting the result downstream.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CallHistoryCollector<T>(
    private val collector: FlowCollector<List<LocalCallHistoryEntry>>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(appPreferences.parseCallHistory(prefs[AppPreferences.CALL_HISTORY]))
    }
}
