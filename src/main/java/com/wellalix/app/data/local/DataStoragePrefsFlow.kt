/*
 * Adapts a DataStore Preferences flow into DataStoragePrefs values by wrapping each downstream
 * collector in DataStoragePrefsFlowCollector on every collect.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DataStoragePrefsFlow(
    private val flow: Flow<Preferences>,
) : Flow<DataStoragePrefs> {
    override suspend fun collect(collector: FlowCollector<DataStoragePrefs>) {
        flow.collect(DataStoragePrefsFlowCollector(collector))
    }
}
