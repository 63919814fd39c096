/*
 * Maps each stored preference snapshot to a ClipQuality by collecting upstream through a
 * ClipQualityFlowCollector wrapped around the caller's collector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

class ClipQualityFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<ClipQuality> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<ClipQuality>) {
        upstream.collect(ClipQualityFlowCollector(collector))
    }
}
