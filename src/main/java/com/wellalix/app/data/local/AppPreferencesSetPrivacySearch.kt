/*
 * Writes the search privacy flag alone, without updating the search level key.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacySearch(value: Boolean) {
    this[AppPreferences.PRIVACY_SEARCH] = value
}
