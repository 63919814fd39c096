/*
 * Exposes an untyped preferences flow as a flow of draft maps, and each collect call wraps the
 * downstream collector in DraftsCollector.
 */
package com.wellalix.app.data.local

import kotlinx.coroutines.flow.FlowCollector

internal class DraftsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Any?>,
    private val appPreferences: AppPreferences,
) : kotlinx.coroutines.flow.Flow<Map<Long, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, String>>) {
        upstream.collect(DraftsCollector(collector, appPreferences))
    }
}
