/*
 * Adapts a Preferences flow into PrivacyPrefs, wrapping each downstream collector in a
 * PrivacyPrefsFlowCollector when collection starts.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrivacyPrefsFlow(
    private val flow: Flow<Preferences>,
) : Flow<PrivacyPrefs> {
    override suspend fun collect(collector: FlowCollector<PrivacyPrefs>) {
        flow.collect(PrivacyPrefsFlowCollector(collector))
    }
}
