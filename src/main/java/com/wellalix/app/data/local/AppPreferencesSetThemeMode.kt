/*
 * Stores the theme mode as its enum name, which ThemeModeFlowCollector matches when reading.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setThemeMode(mode: ThemeMode) {
    this[AppPreferences.THEME_MODE] = mode.name
}
