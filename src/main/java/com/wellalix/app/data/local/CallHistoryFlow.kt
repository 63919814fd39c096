/*
 * Exposes an untyped preferences flow as a flow of call history lists, wrapping each downstream
 * collector in a CallHistoryCollector with the shared AppPreferences.
 */
package com.wellalix.app.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class CallHistoryFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Any?>,
    private val appPreferences: AppPreferences,
) : kotlinx.coroutines.flow.Flow<List<LocalCallHistoryEntry>> {
    override suspend fun collect(collector: FlowCollector<List<LocalCallHistoryEntry>>) {
        upstream.collect(CallHistoryCollector(collector, appPreferences))
    }
}
