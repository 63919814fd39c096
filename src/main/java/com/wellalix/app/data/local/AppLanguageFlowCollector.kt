/*
 * Emits, for each preference snapshot, the AppLanguage that fromCode resolves from the stored
 * language code, which is null when unset.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

class AppLanguageFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<AppLanguage>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(AppLanguage.fromCode(value[AppPreferences.LANGUAGE]))
    }
}
