/*
 * Emits, for each preference snapshot, the ClipQuality that fromKey resolves from the stored
 * quality key, which is null when unset.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

class ClipQualityFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<ClipQuality>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(ClipQuality.fromKey(value[AppPreferences.CLIP_QUALITY]))
    }
}
