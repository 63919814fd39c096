/*
 * Stores the given PIN hash string as is; no hashing happens here.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppLockPinHash(hash: String) {
    this[AppPreferences.APP_LOCK_PIN_HASH] = hash
}
