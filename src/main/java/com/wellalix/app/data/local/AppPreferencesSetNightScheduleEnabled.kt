/*
 * Turns the night schedule flag on or off in the preferences.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNightScheduleEnabled(enabled: Boolean) {
    this[AppPreferences.NIGHT_SCHEDULE] = enabled
}
