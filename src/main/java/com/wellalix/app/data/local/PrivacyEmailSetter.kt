/*
 * Writes the email privacy flag into mutable DataStore preferences.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyEmail(value: Boolean) {
    this[AppPreferences.PRIVACY_EMAIL] = value
}
