/*
 * Saves match ids as decimal strings, replacing the whole stored string set.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPhoneSyncMatchIds(ids: Set<Long>) {
    this[AppPreferences.PHONE_SYNC_MATCH_IDS] = ids.map { it.toString() }.toSet()
}
