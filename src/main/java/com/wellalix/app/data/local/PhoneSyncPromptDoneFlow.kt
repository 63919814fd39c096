/*
 * Adapts a Preferences flow into a Boolean flow of the phone-sync prompt flag via
 * PhoneSyncPromptDoneFlowCollector on each collect.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhoneSyncPromptDoneFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(PhoneSyncPromptDoneFlowCollector(collector))
    }
}
