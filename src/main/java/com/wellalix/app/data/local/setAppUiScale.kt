/*
 * Stores the UI scale float as given, with no range clamping.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppUiScale(scale: Float) {
    this[AppPreferences.APP_UI_SCALE] = scale
}
