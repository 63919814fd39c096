package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

/**
 * One-time migration: replaces an empty or legacy call ringtone ("system", "classic")
 * and message sound ("qubi", "system") with "ios", then marks the migration as done.
 */
internal fun MutablePreferences.migrateIosTonesV1() {
    // Flag check makes this run once; later user choices are never overwritten.
    if (this[AppPreferences.NOTIF_IOS_TONES_V1] == true) return
    // Trim and lowercase so " System " matches; a missing key counts as empty.
    val call = this[AppPreferences.NOTIF_CALL_RINGTONE]?.trim()?.lowercase() ?: ""
    val msg = this[AppPreferences.NOTIF_MESSAGE_SOUND]?.trim()?.lowercase() ?: ""
    if (call.isEmpty() || call == "system" || call == "classic") {
        this[AppPreferences.NOTIF_CALL_RINGTONE] = "ios"
    }
    if (msg.isEmpty() || msg == "qubi" || msg == "system") {
        this[AppPreferences.NOTIF_MESSAGE_SOUND] = "ios"
    }
    // Set even when nothing changed, so it never re-runs.
    this[AppPreferences.NOTIF_IOS_TONES_V1] = true
}
