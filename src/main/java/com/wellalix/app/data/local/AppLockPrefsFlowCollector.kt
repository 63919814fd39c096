/*
 * Builds one AppLockPrefs from each preference snapshot and emits it downstream.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences

class AppLockPrefsFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<AppLockPrefs>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing keys fall back to defaults: lock and biometric both off, and an empty pin hash.
        collector.emit(
                AppLockPrefs(
                    enabled = value[AppPreferences.APP_LOCK_ENABLED] ?: false,
                    pinHash = value[AppPreferences.APP_LOCK_PIN_HASH].orEmpty(),
                    biometric = value[AppPreferences.APP_LOCK_BIOMETRIC] ?: false,
                )
            )
    }
}
