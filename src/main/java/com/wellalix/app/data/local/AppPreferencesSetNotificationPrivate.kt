/*
 * Stores the notification private flag under the NOTIF_PRIVATE key.
 */
package com.wellalix.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setNotificationPrivate(value: Boolean) {
    this[AppPreferences.NOTIF_PRIVATE] = value
}
