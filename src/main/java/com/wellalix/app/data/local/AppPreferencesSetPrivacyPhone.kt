/*
 * Writes the phone privacy flag alone; the phone level key is not touched.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyPhone(value: Boolean) {
    this[AppPreferences.PRIVACY_PHONE] = value
}
