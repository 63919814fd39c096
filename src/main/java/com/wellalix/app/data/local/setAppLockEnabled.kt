/*
 * Writes whether app lock is enabled into preferences, as given.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppLockEnabled(enabled: Boolean) {
    this[AppPreferences.APP_LOCK_ENABLED] = enabled
}
