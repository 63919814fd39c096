/*
 * Writes the biometric flag into the app-lock preferences without any checks.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppLockBiometric(biometric: Boolean) {
    this[AppPreferences.APP_LOCK_BIOMETRIC] = biometric
}
