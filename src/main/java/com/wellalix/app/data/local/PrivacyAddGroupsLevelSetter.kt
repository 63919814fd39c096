/*
 * Stores the add-groups privacy level clamped to 0..2, so 5 saves as 2.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPrivacyAddGroupsLevel(level: Int) {
    this[AppPreferences.PRIVACY_ADD_GROUPS_LEVEL] = level.coerceIn(0, 2)
}
