/*
 * Turns a stream of Preferences into ThemeMode values by matching the stored name against the enum
 * entries, then forwards each result to the wrapped collector.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlowCollector(
    private val collector: FlowCollector<ThemeMode>
) : FlowCollector<Preferences> {
    /**
     * The match compares exact, case-sensitive names, so "dark" would not match DARK.
     */
    override suspend fun emit(value: Preferences) {
        // Unknown or missing stored names fall back to SYSTEM
        collector.emit(
            ThemeMode.entries.firstOrNull { it.name == value[AppPreferences.THEME_MODE] } ?: ThemeMode.SYSTEM
        )
    }
}
