/*
 * Maps each Preferences snapshot to one DataStoragePrefs and emits it to the wrapped collector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Настройки «Данные и память»: автозагрузка медиа по типам сети. */
class DataStoragePrefsFlowCollector(
    private val collector: FlowCollector<DataStoragePrefs>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing keys default to 15, so an empty store emits DataStoragePrefs(15, 15).
        val prefs = DataStoragePrefs(
            value[AppPreferences.AUTO_DOWNLOAD_WIFI] ?: 15,
            value[AppPreferences.AUTO_DOWNLOAD_MOBILE] ?: 15,
        )
        collector.emit(prefs)
    }
}
