/*
 * Maps each stored preference snapshot to an AppLanguage by collecting upstream through an
 * AppLanguageFlowCollector wrapped around the caller's collector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

class AppLanguageFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<AppLanguage> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<AppLanguage>) {
        upstream.collect(AppLanguageFlowCollector(collector))
    }
}
