/*
 * Maps each stored preference snapshot to the set of pinned chat ids by collecting upstream
 * through a PinnedChatIdsFlowCollector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

class PinnedChatIdsFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<Set<Long>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<Long>>) {
        upstream.collect(PinnedChatIdsFlowCollector(collector))
    }
}
