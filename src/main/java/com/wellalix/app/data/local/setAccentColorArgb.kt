/*
 * Stores the given ARGB int as the accent color preference, unchanged.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAccentColorArgb(argb: Int) {
    this[AppPreferences.ACCENT_COLOR] = argb
}
