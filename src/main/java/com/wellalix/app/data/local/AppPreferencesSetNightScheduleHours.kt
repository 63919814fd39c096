/*
 * Saves the night schedule start and end as minutes since midnight.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNightScheduleHours(startMinutes: Int, endMinutes: Int) {
    // Each bound is clamped to 0..1439 on its own, so 1500 becomes 1439, -5 becomes 0, and start
    // may exceed end.
    this[AppPreferences.NIGHT_START] = startMinutes.coerceIn(0, 23 * 60 + 59)
    this[AppPreferences.NIGHT_END] = endMinutes.coerceIn(0, 23 * 60 + 59)
}
