/*
 * Stores the photo privacy level clamped to 0..2, with no boolean flag.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyProfilePhotoLevel(level: Int) {
    this[AppPreferences.PRIVACY_PHOTO_LEVEL] = level.coerceIn(0, 2)
}
