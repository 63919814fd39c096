/*
 * Stores the calls privacy level clamped to 0..2, so -1 saves as 0.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyCallsLevel(level: Int) {
    this[AppPreferences.PRIVACY_CALLS_LEVEL] = level.coerceIn(0, 2)
}
