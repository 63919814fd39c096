/*
 * One-time migration that changes an empty or classic call ringtone setting to ios and stores a
 * flag so later calls skip the migration.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.migrateCallRingtoneDefaultToSystem() {
    if (get(AppPreferences.NOTIF_CALL_RINGTONE_SYSTEM_DEFAULT) == true) return
    // A missing key reads as empty, and trimming plus lowercasing lets a value like " Classic "
    // migrate as well.
    val current = this[AppPreferences.NOTIF_CALL_RINGTONE].orEmpty().trim().lowercase()
    if (current.isEmpty() || current == "classic") {
        this[AppPreferences.NOTIF_CALL_RINGTONE] = "ios"
    }
    this[AppPreferences.NOTIF_CALL_RINGTONE_SYSTEM_DEFAULT] = true
}
