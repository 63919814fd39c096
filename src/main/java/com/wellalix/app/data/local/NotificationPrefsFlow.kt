/*
 * Adapts a Preferences flow into NotificationPrefs by giving the upstream a
 * NotificationPrefsFlowCollector for each downstream collector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NotificationPrefsFlow(
    private val flow: Flow<Preferences>,
) : Flow<NotificationPrefs> {
    override suspend fun collect(collector: FlowCollector<NotificationPrefs>) {
        flow.collect(NotificationPrefsFlowCollector(collector))
    }
}
