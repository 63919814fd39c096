/*
 * Writes the online privacy flag alone, leaving the online level key unchanged.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyOnline(value: Boolean) {
    this[AppPreferences.PRIVACY_ONLINE] = value
}
